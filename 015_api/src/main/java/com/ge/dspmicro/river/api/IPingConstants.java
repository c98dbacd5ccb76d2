package com.ge.dspmicro.river.api;

/**
 * Base of the rivers' ping route constants (route and hop names), which each river defines in
 * its own IPingConstants.
 */
public interface IPingConstants {
}

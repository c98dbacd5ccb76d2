package com.ge.dspmicro.machinegateway.types;

/**
 * Marks data that spillways, processors and rivers can transfer.
 */
public interface ITransferable {
}

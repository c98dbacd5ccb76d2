package com.zalnoren.mbs.impl.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.osgi.resource.Requirement;

/**
 * List which does not support changes publicly.
 * Changes are made only through the package-private methods.
 */
class UnmodifiableList<T> extends  ArrayList<T>  {
    /**
     * Public mutators throw; package code fills and changes the list through the 0-suffixed
     * methods, which skip every check.
     */
    public UnmodifiableList(int size){
        super(size);
    }
    
    /**
     * Builds a one-element list directly through the superclass, since the public add throws.
     */
    public UnmodifiableList(T signle) {
    	super(1);
    	super.add(signle);
    }

    /**
     * Not supported. 
     * 
     * @throws UnsupportedOperationException
     */
    public boolean add(T o){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    boolean add0(T o){
        return super.add(o);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public void add(int ind, T o){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    void add0(int ind, T o){
        super.add(ind, o);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public boolean addAll(Collection<? extends T> c){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    boolean addAll0(Collection<? extends T> c){
        return super.addAll(c);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public boolean addAll(int ind, Collection<? extends T> c){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    boolean addAll0(int ind, Collection<? extends T> c){
        return super.addAll(ind, c);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public void clear(){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    void clear0(){
        super.clear();
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public boolean remove(Object o){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    boolean remove0(Object o){
        return super.remove(o);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public T remove(int ind){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    T remove0(int ind){
        return super.remove(ind);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public T set(int ind, T o){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    T set0(int ind, T o){
        return super.set(ind, o);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public boolean removeAll(Collection<?> c){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    boolean removeAll0(Collection<?> c){
        return super.removeAll(c);
    }
    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */
    public boolean retainAll(Collection<?> c){
        throw new UnsupportedOperationException("Operation not supported!");
    }
    //
    // Packaged visibility method. don't perform check that list is locked or unsupported
    //
    boolean retainAll0(Collection<?> c){
        return super.retainAll(c);
    }
	// Appends all given requirements, bypassing the unsupported public add.
	void addRequirements(Vector<Requirement> requirements) {
		for (Requirement req : requirements) {
			// The unchecked cast is not verified at run time, so a wrong element type shows up
			// only when read as T.
			super.add((T) req);
		}
	}
    
}

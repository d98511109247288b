/*
 * Holds two ints, fixed at construction, and compares by both values, so it can serve as a map or
 * set key.
 */
package com.elbenia.sflowtrend.ui;

public class IntPair
{
    private int first;
    private int second;
    
    IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
    
    public int getFirst() {
        return first;
    }
    
    public int getSecond() {
        return second;
    }
    
    @Override
    public boolean equals(Object other) {
        
        if(other instanceof IntPair) {
            IntPair obj = (IntPair)other;
            return first == obj.first && second == obj.second;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // XOR gives swapped pairs the same hash, e.g. (3,5) and (5,3) both give 6, and any (n,n)
        // gives 0; equals still tells them apart.
        return first ^ second;
    }
}

/*
 * A generic holder for two values, with value equality, a hash built from both members, and an
 * ordering based on that hash. equals compares both members and handles null on either side.
 * compareTo gives 0 for equal pairs and otherwise ranks by hash, then by text. The members can be
 * changed through the setters.
 */
package com.melsalin;

public class Pair<A, B> implements Comparable<Pair<A,B>> 
{
    private A first;
    private B second;

    public Pair(A first, B second) 
    {
        super();
        this.first = first;
        this.second = second;
    }

    @Override
    public int hashCode() 
    {
        int hashFirst = first != null ? first.hashCode() : 0;
        int hashSecond = second != null ? second.hashCode() : 0;

        // Example: member hashes 3 and 5 give (3+5)*5+3 = 43. Both members null give 0.
        return (hashFirst + hashSecond) * hashSecond + hashFirst;
    }

    @Override
    public int compareTo(Pair<A,B> other)
    {
        // Starts at -1, so a null argument or a different class gives -1. Two unequal pairs with
        // the same hash are ranked by their text.
        int nResult = -1;
        
        if ((other != null) && (getClass() == other.getClass()))
        {
            if (other.equals(this))
                nResult = 0;
            else if (other.hashCode() > this.hashCode())
                nResult = 1;
            else if (other.hashCode() < this.hashCode())
                nResult = -1;
            else
                nResult = Integer.signum(other.toString().compareTo(this.toString()));
        }
        
        return nResult;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object other)
    {
        boolean bResult = false;
        
        if ((other != null) && (getClass() == other.getClass()))
        {
            Pair<A, B> otherPair = (Pair<A, B>)other;
            // Two null members count as equal through the == test; a null member and a non-null
            // one never match.
            bResult =
                    (   this.first == otherPair.first ||
                            ( this.first != null && otherPair.first != null &&
                                    this.first.equals (otherPair.first)
                            )
                    ) &&
                            (   this.second == otherPair.second ||
                                    ( this.second != null && otherPair.second != null &&
                                            this.second.equals(otherPair.second)
                                    )
                            );
        }
        
        return bResult;
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }

    public A getFirst()
    {
        return this.first;
    }

    /**
     * Changing a member changes both hashCode and equals, so a Pair should not be changed while it
     * is a key in a hash-based collection.
     */
    public void setFirst(A first)
    {
        this.first = first;
    }

    public B getSecond()
    {
        return this.second;
    }

    public void setSecond(B second)
    {
        this.second = second;
    }
}

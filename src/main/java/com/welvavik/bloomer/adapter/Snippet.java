/*
 * Holds an empty entry point that does nothing when run.
 */
package com.welvavik.bloomer.adapter;

public class Snippet {


    public static void main(String[] args)
    {
    }


}

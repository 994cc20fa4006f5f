/*
 * Prints a ProgressBar's display at each step for totals of 1, 8 and 100, all at the default
 * 40-cell width. The last run sleeps a second per step and redraws a single console line in place.
 */
package com.sun.oz.progressbar;

public class ProgressBarTest {
    
    public static void main(String[] args) {
        System.out.println("*****Exercising ProgressBar class:*****\n");
        int count = 1;
        ProgressBar pb = new ProgressBar( count );
        System.out.println("Called pb = new ProgressBar("+count+")");
        System.out.println("pb.getDisplay(): "+pb.getDisplay());
        // With a total of 1, the single increment moves the display straight from 40 dots at 0% to
        // 40 stars at 100%.
        for (int i=0; i<count; i++) {
            pb.incrementCount();
            System.out.println("Called pb.incrementCount()");
            System.out.println("pb.getDisplay(): "+pb.getDisplay());
        }
        
        System.out.println("");
        
        count = 8;
        pb = new ProgressBar( count );
        System.out.println("Called pb = new ProgressBar("+count+")");
        System.out.println("pb.getDisplay(): "+pb.getDisplay());
        // Each step adds 40/8 = 5 stars, and the percentage truncates: after step 1 it prints
        // 100*1/8 = 12%.
        for (int i=0; i<count; i++) {
            pb.incrementCount();
            System.out.println("Called pb.incrementCount()");
            System.out.println("pb.getDisplay(): "+pb.getDisplay());
            System.out.print("Current count: "+pb.getCurrentCount());
            System.out.println("; Percent done: "+pb.getPercentDone());
        }
        
        System.out.println("");
        
        // reset only zeroes the count and keeps the total of 8, so the bar goes back to all dots
        // at 0%.
        pb.reset();
        System.out.println("Called pb.reset();");
        System.out.println("pb.getDisplay(): "+pb.getDisplay());
        
        System.out.println("");
        
        count = 100;
        pb = new ProgressBar( count );
        System.out.println("Called pb = new ProgressBar("+count+")");
        // print leaves the cursor on this line, so each '\r' below returns to its start and the
        // next display overwrites it.
        System.out.print("pb.getDisplay(): "+pb.getDisplay());
        for (int i=0; i<count; i++) {
            try {Thread.sleep(1000);}
            catch (InterruptedException ie) {System.out.println("ERROR: sleep:"+ie.getMessage());}
            pb.incrementCount();
            System.out.print('\r');
            System.out.print("pb.getDisplay(): "+pb.getDisplay());
        }
        System.out.println();
    }
}

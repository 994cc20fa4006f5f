package com.sun.oz.progressbar;

public class ProgressBar {
    
    //sets the total number of 'bars', or steps in the progress bar
    private final int total_count;
    
    //holds the current count of progress bars currently shown
    private int current_count;
    
    //holds the total size of the progressbar, both empty and filled.
    private int bar_size;
    
    /**
     * A width of 40 characters between the brackets is used when none is given.
     */
    private static final int bar_size_default = 40;
    
    /**
     * total_count must be nonzero, because getPercentDone and getDisplay divide by it.
     */
    public ProgressBar( int total_count ) {
        this( total_count, bar_size_default );
    }
    
    public ProgressBar( int total_count, int bar_size ) {
        this.total_count = total_count;
        current_count = 0;
        this.bar_size = bar_size;
    }
    
    public void incrementCount() { ++current_count; }
    
    /**
     * No bounds are enforced. Negative values or counts past total_count are stored as given.
     */
    public void incrementCount( int value ) { current_count += value; }
    
    public String getPercentDone() {
        // Integer division truncates: 3 of 8 gives 300/8 = 37%. Counts above total exceed 100%.
        return( ""+(current_count*100/total_count)+"%");
    }
    
    public int getTotalCount() { return( total_count); }
    
    public int getCurrentCount() { return( current_count); }
    
    public void reset() { current_count = 0;}
    
    public String getDisplay() {
        // Multiplying before dividing keeps precision: 40*3/8 = 15 stars, whereas 40*(3/8) would
        // give 0.
        int num_steps_filled = bar_size * current_count/total_count;
        String progress_string = "[";
        // j runs from 1 to bar_size, so the bar always has exactly bar_size characters.
        for( int j=1; j<bar_size+1; j++ ) {
            if( j > num_steps_filled )
                progress_string += ".";
            else
                progress_string += "*";
        }
        progress_string += "]";
        progress_string += " "+ getPercentDone() +" Complete";
        return( progress_string );
    }
}

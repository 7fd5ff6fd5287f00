package com.garrobex.batterycenter;

/**
 * @desc Class interval, includes 2 parameters: begin and end to indicate 1
 *       interval
 */
public class Interval {
    
    /**
     * The beginning of the interval
     */
    public long begin;
    
    /**
     * The ending of the interval
     */
    public long end;

    /**
     * Constructor for class
     * 
     * @param beginTime
     *            begin value will be set up
     * @param endTime
     *            end value will be set up
     */
    public Interval(long beginTime, long endTime) {
        // No ordering is enforced; begin may be greater than end.
        this.begin = beginTime;
        this.end = endTime;
    }
}

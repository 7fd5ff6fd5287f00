package com.garrobex.batterycenter.database;

/**
 * Generate an unique id for records
 */
public class IdGenerator {

    private static IdGenerator sIdGenerator = null;

    /**
     * The id: is formed by the timestamp in seconds in the upper 32 bits followed by a number that increases for
     * each new element in database.
     * The timestamp is for when the generator was created.
     */
    private long mLastId;

    /**
     * Get instance of IdGenerator
     *
     * @return instance of IdGenerator
     */
    public static synchronized IdGenerator getInstance() {
        // Returns the single shared generator, so ids from every caller come from one counter.
        if (sIdGenerator == null) {
            sIdGenerator = new IdGenerator();
        }

        return sIdGenerator;
    }

    protected IdGenerator() {
        mLastId = System.currentTimeMillis() / 1000;
        // Puts the start time in seconds into the upper 32 bits. For example, 5 seconds gives 5 <<
        // 32 = 21474836480 as the first id.
        mLastId <<= 32;
    }

    public synchronized long getId() {
        // Returns the current id, then adds one, so the next call gets 21474836481.
        return mLastId++;
    }
}

/*
 * Wraps one MIDP RecordStore so the game can read and replace its save blocks by record id. The
 * store opens in the constructor and stays open across calls until close, and every failure
 * reaches the caller as a RecordStoreException.
 */
package quanovio;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One MIDP record store, opened on construction. GameCanvas keeps the scores in record 1 and the
 * level in record 2, and catches whatever these methods throw.
 */
class SaveStore
{
    RecordStore recordStore;

    /**
     * Opens the store name. Without create a store that does not exist yet throws.
     */
    SaveStore(String name, boolean create) throws RecordStoreException
    {
        this.recordStore = RecordStore.openRecordStore(name, create);
    }

    /**
     * True while the store holds no records, as when it has just been created: only then are the
     * starting blocks to be written, so a later start keeps the saved ones.
     */
    boolean isEmpty() throws RecordStoreException
    {
        return this.recordStore.getNumRecords() == 0;
    }

    /**
     * Adds data as the store's next record.
     */
    void writeAll(byte[] data) throws RecordStoreException
    {
        // In a newly created store MIDP numbers records from 1, so the first two writeAll calls
        // get ids 1 and 2, the ids that read and write then use.
        this.recordStore.addRecord(data, 0, data.length);
    }

    byte[] read(int recordId) throws RecordStoreException
    {
        return this.recordStore.getRecord(recordId);
    }

    void write(int recordId, byte[] data) throws RecordStoreException
    {
        this.recordStore.setRecord(recordId, data, 0, data.length);
    }

    void close() throws RecordStoreException
    {
        this.recordStore.closeRecordStore();
    }
}

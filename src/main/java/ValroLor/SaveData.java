/*
 * Bit stream whose buffer of at least 300 bytes is kept as record 1 of the record store named by
 * PackReader.basePath. load and save each open the store, read or write the record, and close it
 * again.
 */
package ValroLor;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData extends BitStream
{

    public SaveData()
    {
        this(300);
    }

    public SaveData(int size)
    {
        // Sizes below 300 are raised to 300.
        super(new byte[(size < 300) ? 300 : size]);
    }

    public void load()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(PackReader.basePath, true);
            // An empty store gets the current buffer as its first record; otherwise the buffer is
            // replaced by record 1. Record store errors are printed and not passed on.
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(buffer, 0, buffer.length);
            else
                buffer = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    public void save()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(PackReader.basePath, true);
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(buffer, 0, buffer.length);
            else
                recordStore.setRecord(1, buffer, 0, buffer.length);
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    public void clearBuffer ()
    {
        super.clearBuffer();
    }

}

package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Key/value settings kept in the phone's record store, so they survive a restart. Every value is
 * stored as text in record 1 of a record store named by its key; a key never set reads as "" or 0.
 */
public class SettingsStore
{
    public String getString(String key)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(key, true);
            try
            {
                if (store.getNumRecords() == 0)
                {
                    return "";
                }
                return new String(store.getRecord(1), "UTF-8");
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            System.out.println("Settings: " + e.getMessage());
            return "";
        }
    }

    public void putString(String key, String value)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(key, true);
            try
            {
                byte[] data = value.getBytes("UTF-8");
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            System.out.println("Settings: " + e.getMessage());
        }
    }

    public long getLong(String key)
    {
        String value = getString(key);
        return value.length() == 0 ? 0 : Long.parseLong(value);
    }

    public void putLong(String key, long value)
    {
        putString(key, Long.toString(value));
    }

    public void putInt(String key, int value)
    {
        putString(key, Integer.toString(value));
    }
}

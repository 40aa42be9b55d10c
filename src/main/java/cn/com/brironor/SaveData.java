package cn.com.brironor;

import javax.microedition.rms.RecordStore;

/**
 * All persistent state is one 18-byte array kept as record 1 of a single store. loadData must run
 * before any getter or setter, since rmsData is null until then; setters change memory only until
 * saveData runs.
 */
public final class SaveData {

    //~ Static fields ----------------------------------------------------------

    private static byte[] rmsData;

    //~ Methods ----------------------------------------------------------------

    public static void saveData() {
        System.out.println( "RMS ---- SaveFile " );

        RecordStore rs = null;

        try {
            if ( (rs = RecordStore.openRecordStore( "dlamkl_vFHG", true )) == null ) {
                return;
            }

            // Overwrites record 1, which loadData creates on first run.
            rs.setRecord( 1, rmsData, 0, rmsData.length );
        } catch ( Exception e ) {
             e.printStackTrace();
        } finally {
            try {
                if ( rs != null ) {
                    rs.closeRecordStore();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        System.out.println( "RMS ---- SaveFile END" );
    }

    public static void loadData() {
        System.out.println( "RMS ---- LoadData" );

        RecordStore rs = null;

        try {
            if ( (rs = RecordStore.openRecordStore( "dlamkl_vFHG", true )) == null ) {
                return;
            }

            // On first run an all-zero 18-byte record is added, so record 1 exists for later
            // setRecord calls.
            if ( rs.getNumRecords() == 0 ) {
                System.out.println( "RMS ---- LoadData: FirstRun" ); // first run
                rmsData = null;
                rmsData = new byte[18];
                rs.addRecord( rmsData, 0, 18 );
            } else {
                rmsData = null;
                rmsData = rs.getRecord( 1 );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            try {
                if ( rs != null ) {
                    rs.closeRecordStore();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        System.out.println( "RMS ---- LoadData END" );
    }

    /**
     * Reads the byte at the offset held in the upper bits of mapID.
     */
    public static byte getByte( int mapID ) {
        // Offsets at or beyond 18 read as 0 and are not an error. Example: mapID 49 reads byte 3.
        int pos = mapID >> 4;

        if ( pos < 18 ) {
            return rmsData[pos];
        }

        return 0;
    }

    /**
     * Reads a little-endian int; rec holds the base offset in its upper bits
     * and the value size in bytes in its low 4 bits.
     */
    public static int readInt( int rec, int index ) {
        int target = 0;
        int size = rec & 0xf;
        int pos = (rec >> 4) + (index * size);

        if ( pos >= 18 ) {
            return 0;
        }

        for ( int i = 0; (pos < 18) && (i < size); i++, pos++ ) {
            target |= (0xff & rmsData[pos]) << (i << 3);
        }

        return target;
    }

    /**
     * Writes the byte at the offset held in the upper bits of mapID.
     */
    public static void setByte( byte value, int mapID ) {
        int pos = mapID >> 4;

        if ( pos < 18 ) {
            rmsData[pos] = value;
        }
    }

    /**
     * Writes a little-endian int; rec is laid out as in readInt.
     */
    public static void writeInt( int data, int rec, int index ) {
        int size = rec & 0xf;
        int pos = (rec >> 4) + (index * size);

        if ( pos >= 18 ) {
            return;
        }

        // Writing stops after byte 17 and drops any higher bytes; bytes of data that do not fit in
        // size are lost.
        for ( int i = 0; (pos < 18) && (i < size); i++, pos++ ) {
            rmsData[pos] = (byte) (0xff & data);
            data >>= 8;
        }
    }
}

/*
 * Dead-reckoning state in a 13-byte little-endian wire format: method byte at 0, four 16-bit
 * fields at offsets 1, 3, 5 and 7, and the 32-bit track at 9. The byte-array constructor reads
 * exactly what ToArray writes.
 */
package obviRel;

public class moogameDRPACKET{
    byte nMethod;
    short nXPos;
    short nYPos;
    short nDir;
    short nSpeed;
    int nTrack;

    public moogameDRPACKET(){
    }

    /**
     * Expects at least 13 bytes laid out as ToArray writes them.
     */
    public moogameDRPACKET(byte[] a){
        nMethod=(byte)readByte(0,a);
        // conv returns 0..65535 and the short cast restores the sign, so bytes FF FF read as −1.
        nXPos  =(short)readShort(1,a);
        nYPos  =(short)readShort(3,a);
        nDir   =(short)readShort(5,a);
        nSpeed =(short)readShort(7,a);
        nTrack =readInteger(9,a);
    }

    public byte[] ToArray(){
        byte[] a;
        a=new byte[13];
        writeByte(nMethod,0,a);
        writeShort(nXPos,1,a);
        writeShort(nYPos,3,a);
        writeShort(nDir,5,a);
        writeShort(nSpeed,7,a);
        writeInteger(nTrack,9,a);
        return a;
    }

    private void writeByte(int i,int nStart,byte[] a){
        a[nStart]=(byte)i;
    }

    private void writeShort(int i,int nStart,byte[] a){
        // Low byte first, then high byte.
        a[nStart++]=(byte)((i&0xFF)>>0);
        a[nStart++]=(byte)((i&0xFF00)>>8);
    }

    private void writeInteger(int i,int nStart,byte[] a){
        a[nStart++]=(byte)((i&0xFF)>>0);
        a[nStart++]=(byte)((i&0xFF00)>>8);
        a[nStart++]=(byte)((i&0xFF0000)>>16);
        // The byte cast keeps only the low 8 bits, so sign extension from >> on the top byte does
        // no harm.
        a[nStart++]=(byte)((i&0xFF000000)>>24);
    }

    private int readByte(int nStart,byte[] a){
        return a[nStart];
    }

    private int readShort(int nStart,byte[] a){
        byte arrBytes[]=new byte[2];

        arrBytes[0]=a[nStart+0];
        arrBytes[1]=a[nStart+1];
        return conv(arrBytes);
    }

    private int readInteger(int nStart,byte[] a){
        byte arrBytes[]=new byte[4];

        arrBytes[0]=a[nStart+0];
        arrBytes[1]=a[nStart+1];
        arrBytes[2]=a[nStart+2];
        arrBytes[3]=a[nStart+3];
        return conv(arrBytes);
    }

    //little-endian bytes to int
    private int conv(byte[] b){
        int i=0;
        int n=1;
        for(int j=0;j<b.length;j++){
            i+=(((int)b[j]&0xFF)*n);
            n*=256;
        }
        return i;
    }

}

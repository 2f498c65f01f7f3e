/*
 * Queued condition event: its code, whether it has been called (false at first), and a push flag.
 */
package obviRel;

public class moogameEvent{
    public int conditionCode;
    public boolean called;
    public boolean pushEvent;

    public moogameEvent(int iCode,boolean pushEvent){
        this.conditionCode  =iCode;
        this.called         =false;
        this.pushEvent      =pushEvent;
    }

}

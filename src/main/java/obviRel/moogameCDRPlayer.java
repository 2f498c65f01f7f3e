/*
 * Dead-reckoning state for one tracked object, kept in four packets: an init snapshot, a projected
 * target, a running current estimate and the last published object state. setTarget projects an
 * incoming packet ahead and starts a smoothing run of nSmoothFactor frames. Each updateState call
 * advances one frame, interpolating from init to target by the chosen method, then falls back to
 * extrapolating from the current speed and direction. needUpdate compares current against
 * published state to decide when sendState should transmit. Players chain into a singly linked
 * list through addToList and removeFromList.
 */
package obviRel;

import Objects.CObject;

import moo.player.moogameMooChannel;
import moo.player.moogameMooUser;

public class moogameCDRPlayer{
    public static final int DRTRACK_RUNNING          =0x00;
    public static final int DRTRACK_PAUSED           =0x01;
    
    public static final int DRROUTE_CLIENT           =0x00;
    public static final int DRROUTE_SERVER           =0x01;

    public static final int DRDELIVERY_BLAST         =0x00;
    public static final int DRDELIVERY_SEND          =0x01;

    public static final int DRSTATE_CREATED          =0x00;
    public static final int DRSTATE_TARGET           =0x01;
    public static final int DRSTATE_PHYSICS          =0x02;

    public static final int DRDIR_NONE               =0x00;
    public static final int DRDIR_VELOCITY           =0x01;
    public static final int DRDIR_ROTATION           =0x02;

    public static final int DRINIT_UNINITIATED       =0x00;
    public static final int DRINIT_INITIATED         =0x01;

    public static final int DEADRECKONING_PACKET     =0x11;

    public static final int DRMETHOD_POINTTOPOINT    =0x14;
    public static final int DRMETHOD_LINEARMOTION    =0x15;
    public static final int DRMETHOD_QUADRATICMOTION =0x16;
    public static final int DRMETHOD_CUBICSPLINES    =0x17;

    public static final int DRDEFAULT_THRESHOLD      =10;
    public static final int DRDEFAULT_FRAMEDELAY     =100;
    public static final int DRDEFAULT_TRACK          =0x00;	// Run track
    public static final int DRDEFAULT_METHOD         =DRMETHOD_CUBICSPLINES;
    public static final int DRDEFAULT_PROJECTION     =8;
    public static final int DRDEFAULT_SMOOTHFACTOR   =8;
    public static final int DRDEFAULT_DIRECTION      =0x01;	// Tracking velocity by default

    private int nId;
    private moogameCDRPlayer m_oNextDRPlayer;
	private CObject	m_oSourceObject;
    private int nTrack;
    /**
     * Snapshot of m_drCurrent taken at setTarget; every interpolation offset is measured from this
     * point.
     */
    private moogameDRPACKET m_drInit;
    /**
     * Incoming target after projectTarget has moved it nProjection frames ahead.
     */
    private moogameDRPACKET m_drTarget;
    /**
     * Running estimate that updateState moves each frame.
     */
    private moogameDRPACKET m_drCurrent;
    /**
     * Published state: needUpdate measures drift against it and sendState serialises it.
     */
    private moogameDRPACKET m_drObject;
    private byte nMode;

    //frame counters for the smoothing towards a target
    private int nCurTime;
    /**
     * nCurTime counts frames since the last setTarget; nMaxTime is the length of the smoothing run
     * and is at least 1 once setTarget has run.
     */
    private int nMaxTime;

    //player properties
    private byte nStatus;
    private short nThreshold;
    private int nFrameDelay;
    private byte nServerRoute;
    private byte nDelivery;
    private byte nMethod;
    private byte nInitiated;
    private short nProjection;
    private short nSmoothFactor;
    private byte nDirTracking;

    //accounting
    private int nUpdates;


    public moogameCDRPlayer(int nId,CObject oSourceObject,moogameDRPACKET drPacket,int nTrack,byte nMethod){
        this.nId         =nId;
        this.m_oSourceObject =oSourceObject;
        this.nTrack      =nTrack;
        this.nMethod     =nMethod;
        this.nStatus     =DRTRACK_RUNNING;
        this.nThreshold  =DRDEFAULT_THRESHOLD;
        this.nFrameDelay =DRDEFAULT_FRAMEDELAY;
        this.nServerRoute=DRROUTE_CLIENT;
        this.m_oNextDRPlayer  =null;
        this.nInitiated  =DRINIT_UNINITIATED;
        this.nCurTime    =0;
        this.nMaxTime    =0;
        this.nMode       =DRSTATE_CREATED;
        this.nDelivery   =DRDELIVERY_BLAST;
        this.nProjection =DRDEFAULT_PROJECTION;
        this.nSmoothFactor=DRDEFAULT_SMOOTHFACTOR;
        this.nDirTracking=DRDEFAULT_DIRECTION;
        this.nUpdates    =0;
        this.m_drInit       =new moogameDRPACKET();
        this.m_drTarget     =new moogameDRPACKET();
        this.m_drCurrent    =new moogameDRPACKET();
        this.m_drObject     =new moogameDRPACKET();
        // Only the published packet is seeded here; m_drCurrent keeps default zeros until
        // initState(packet) or setTarget fills it.
        copyPacketToPacket(drPacket,m_drObject);
    }

    void copyPacketToPacket(moogameDRPACKET src,moogameDRPACKET dest){
        // A method of 0 in the source means "use this player's method", so a packet without a
        // method still selects an interpolation.
        if(src.nMethod==0)   dest.nMethod=nMethod; else dest.nMethod=src.nMethod;
        dest.nXPos  =src.nXPos;
        dest.nYPos  =src.nYPos;
        dest.nDir   =src.nDir;
        dest.nSpeed =src.nSpeed;
    }

    void followPhysics(){
        // Extrapolates one frame in place from the current speed and direction, e.g. speed 16, dir
        // 0 moves x by +2.
        projectTarget(m_drCurrent,m_drCurrent,(short)1);
    }

    void followTarget(){
        short newXPos;
        short newYPos;

        double dModY;
        double dModX;
        double dGamma;
        double dScaledFactor;

        double dT1_x,dT1_y;
        double dT2_x,dT2_y;
        double dX0_x,dX0_y;
        double dX1_x,dX1_y;

        double dA_x,dB_x,dC_x;
        double dA_y,dB_y,dC_y;

        // Fraction of the run done, 0 to 1; frame 4 of 8 gives 0.5. Target mode is only entered
        // through setTarget, which makes nMaxTime at least 1.
        dScaledFactor=(double)nCurTime / (double)nMaxTime;
        switch(m_drCurrent.nMethod){
            case DRMETHOD_POINTTOPOINT:
                // Jumps straight to the target; updateState then switches to physics on the same
                // frame.
                m_drCurrent.nXPos =m_drTarget.nXPos;
                m_drCurrent.nYPos =m_drTarget.nYPos;
                m_drCurrent.nSpeed=m_drTarget.nSpeed;
				updateDirection();
                break;
            case DRMETHOD_LINEARMOTION:
                // Offset grows linearly from init, e.g. init x 100, target x 140, factor 0.25
                // gives offset 10 and x 110.
                dModX    =(double)(m_drTarget.nXPos - m_drInit.nXPos)*dScaledFactor;
                dModY    =(double)(m_drTarget.nYPos - m_drInit.nYPos)*dScaledFactor;
                newXPos  =(short)Math.round(dModX);
                newYPos  =(short)Math.round(dModY);
                m_drCurrent.nXPos =(short)(m_drInit.nXPos + newXPos);
                m_drCurrent.nYPos =(short)(m_drInit.nYPos + newYPos);
                // Speed comes from the length of the offset from init, not from this frame's step:
                // offset (10,0) gives packetToObjectSpeed(10)=80.
                m_drCurrent.nSpeed=packetToObjectSpeed(Math.sqrt(Math.pow(newYPos,2) + Math.pow(newXPos,2)));
				updateDirection();
                break;
            case DRMETHOD_QUADRATICMOTION:
                //How far along the line we want to move in the next frame
                dGamma=getAngle((double)(m_drTarget.nYPos-m_drInit.nYPos),
                                (double)(m_drTarget.nXPos-m_drInit.nXPos));
                dModX=((double)(m_drTarget.nXPos-m_drInit.nXPos)*dScaledFactor) + 
                        (0.0*(objectToPacketSpeed((short)(m_drTarget.nSpeed-m_drInit.nSpeed))*Math.cos(dGamma))*Math.pow(dScaledFactor,2d));
                dModY=((double)(m_drTarget.nYPos-m_drInit.nYPos)*dScaledFactor) + 
                        (0.0*(objectToPacketSpeed((short)(m_drTarget.nSpeed-m_drInit.nSpeed))*-Math.sin(dGamma))*Math.pow(dScaledFactor,2d));
                newXPos=(short)Math.round(dModX);
                newYPos=(short)Math.round(dModY);
                m_drCurrent.nXPos =(short)(m_drInit.nXPos + newXPos);
                m_drCurrent.nYPos =(short)(m_drInit.nYPos + newYPos);
                m_drCurrent.nSpeed=packetToObjectSpeed(Math.sqrt(Math.pow(newYPos,2) + Math.pow(newXPos,2)));
				updateDirection();
                break;
            case DRMETHOD_CUBICSPLINES:
                //control point for init object
                dT1_x=m_drInit.nXPos + (objectToPacketSpeed(m_drInit.nSpeed)*Math.cos(objectToPacketDir(m_drInit.nDir))*1);
                dT1_y=m_drInit.nYPos + (objectToPacketSpeed(m_drInit.nSpeed)*-Math.sin(objectToPacketDir(m_drInit.nDir))*1);
                //control point for target object
                dT2_x=m_drTarget.nXPos - (objectToPacketSpeed(m_drTarget.nSpeed)*Math.cos(objectToPacketDir(m_drTarget.nDir))*1);
                dT2_y=m_drTarget.nYPos - (objectToPacketSpeed(m_drTarget.nSpeed)*-Math.sin(objectToPacketDir(m_drTarget.nDir))*1);
                //start point of our speed-line portion
                dX0_x=(double)m_drInit.nXPos;
                dX0_y=(double)m_drInit.nYPos;
                //end point of our speed-line portion
                dX1_x=(double)m_drTarget.nXPos;
                dX1_y=(double)m_drTarget.nYPos;
                //constants
                dA_x=dX1_x-(3)*dT2_x+(3)*dT1_x-dX0_x;
                dB_x=(3)*dT2_x-(6)*dT1_x+(3)*dX0_x;
                dC_x=(3)*dT1_x-(3)*dX0_x;
                dA_y=dX1_y-(3)*dT2_y+(3)*dT1_y-dX0_y;
                dB_y=(3)*dT2_y-(6)*dT1_y+(3)*dX0_y;
                dC_y=(3)*dT1_y-(3)*dX0_y;
                //update (offset from the start point)
                newXPos=(short)Math.round((dA_x*Math.pow(dScaledFactor,3))+(dB_x*Math.pow(dScaledFactor,2)) + (dC_x*dScaledFactor));
                newYPos=(short)Math.round((dA_y*Math.pow(dScaledFactor,3))+(dB_y*Math.pow(dScaledFactor,2)) + (dC_y*dScaledFactor));
                //move the object
                m_drCurrent.nXPos=(short)(m_drInit.nXPos + newXPos);
                m_drCurrent.nYPos=(short)(m_drInit.nYPos + newYPos);
                m_drCurrent.nSpeed=packetToObjectSpeed(Math.sqrt(Math.pow(newYPos,2) + Math.pow(newXPos,2)));
				updateDirection();
                break;
            default:
                break;
        }
    }

    public void initState(moogameDRPACKET drPacket){
        // Seeds the estimate from a packet, then enters physics mode without a smoothing run.
        copyPacketToPacket(drPacket,m_drCurrent);
        initState();
    }

    /**
     * Enters physics mode and marks the player initiated without touching the estimate.
     */
    public void initState(){
        nMode     =DRSTATE_PHYSICS;
        nInitiated=DRINIT_INITIATED;
    }

    void publishState(){
        // Marks the current estimate as sent, so needUpdate measures future drift from here.
        copyPacketToPacket(m_drCurrent,m_drObject);
    }

    public void setTarget(moogameDRPACKET drPacket){
        // Source and destination are the same packet, so the caller's packet position is
        // overwritten with the projected one, e.g. projection 8, speed 8, dir 0 adds 8 to x.
        projectTarget(drPacket,drPacket,nProjection);

        // The incoming method becomes the current one and selects the branch followTarget takes.
        m_drCurrent.nMethod=drPacket.nMethod;
        // Init is snapshotted from the estimate before it moves, so the path starts where the
        // object was last shown.
        copyPacketToPacket(m_drCurrent,m_drInit);
        copyPacketToPacket(drPacket,m_drTarget);
        nMode     =DRSTATE_TARGET;

        nMaxTime  =nSmoothFactor;

        // Keeps the divisor in followTarget and rotateDirection non-zero and makes every run last
        // at least one frame.
        if(nMaxTime<1) nMaxTime=1;

        nCurTime  =0;
        // Counts targets received, read back by numberOfUpdates.
        nUpdates++;
    }

    void updateState(){
        // Incremented before moving, so the first frame uses factor 1/nMaxTime and frame nMaxTime
        // reaches factor 1.
        nCurTime++;

        //update state
        switch(nMode){
            case DRSTATE_TARGET:
                followTarget();
                break;
            case DRSTATE_PHYSICS:
                followPhysics();
                break;
            default:
                break;
        }

        //are we at the target yet?
        if(((nMode==DRSTATE_TARGET) && (nCurTime>=nMaxTime)) ||
           (m_drCurrent.nMethod==DRMETHOD_POINTTOPOINT)){
            nMode=DRSTATE_PHYSICS;
            m_drCurrent.nSpeed=m_drTarget.nSpeed;
            m_drCurrent.nDir=m_drTarget.nDir;
        }
    }

	void updateDirection(){
		// Velocity tracking points along the init-to-target line; rotation blends the direction
		// index over the run; any other value leaves the direction unchanged.
		switch(nDirTracking){
			case DRDIR_VELOCITY:
				setDirection();
				break;
			case DRDIR_ROTATION:
				rotateDirection();
				break;
			default:
				break;
		}
	}

    public moogameCDRPlayer getNextDRPlayer(){
        return m_oNextDRPlayer;
    }

    void setNextDRPlayer(moogameCDRPlayer next){
        m_oNextDRPlayer=next;
    }

    /**
     * Appends this player at the tail by walking the whole list and returns the head; an empty
     * list makes this player the head.
     */
    moogameCDRPlayer addToList(moogameCDRPlayer head){
        moogameCDRPlayer drHead;
        moogameCDRPlayer drPlayer;
        
        if(head==null) return this;

        drHead=null;
        drPlayer=head;

        //find the last player of the list
        while(drPlayer!=null){
            drHead=drPlayer;
            drPlayer=drPlayer.getNextDRPlayer();
        }

        drHead.setNextDRPlayer(this);
        
        return head;
    }

    /**
     * Returns the new head: this player's successor if it was the head, otherwise the unchanged
     * head. If this player is absent, the list is left alone.
     */
    public moogameCDRPlayer removeFromList(moogameCDRPlayer head){
        moogameCDRPlayer drHead;
        moogameCDRPlayer drPlayerNext;
        boolean removed=false;

        drPlayerNext=null;
        drHead=head;
        
        while(head!=null){
            if(head==this){
                removed=true;
                break;
            }
            drPlayerNext=head;
            head=head.getNextDRPlayer();
        }

        if(removed){
            if(drPlayerNext==null) return (getNextDRPlayer());
            drPlayerNext.setNextDRPlayer(getNextDRPlayer());
        }

        return drHead;
    }

    CObject getSourceObject(){
        return m_oSourceObject;
    }

    void pause(){
        nStatus=DRTRACK_PAUSED;
    }

    void resume(){
        nStatus=DRTRACK_RUNNING;
    }

    void routeToServer(){
        nServerRoute=DRROUTE_SERVER;
    }

    void routeToClient(){
        nServerRoute=DRROUTE_CLIENT;
        // The client route only transmits by blast in sendState, so switching to it also resets
        // delivery.
        deliverByBlast();
    }

    public boolean isPaused(){
        return nStatus==DRTRACK_PAUSED;
    }

    public int getTrack(){
        return nTrack;
    }

    /**
     * Never requests a send during smoothing. Otherwise it sends when drift exceeds the threshold
     * after more than one frame, or once nFrameDelay frames have passed. nCurTime is only reset by
     * setTarget, so once past nFrameDelay this stays true until the next target.
     */
    boolean needUpdate(){
        double dThreshold;

        // Squared distance avoids a square root. Current (100,100) against published (106,109)
        // gives 36+81=117, above 10² = 100, so a send is due.
        dThreshold=Math.pow(m_drCurrent.nXPos-m_drObject.nXPos,2) + Math.pow(m_drCurrent.nYPos-m_drObject.nYPos,2);

        if(nMode == DRSTATE_TARGET) return false;

        if((dThreshold>Math.pow(nThreshold,2)) && (nCurTime>1)) return true;

        if(nCurTime>=nFrameDelay && nCurTime!=0) return true;

        return false;
    }
    
    void sendState(moogameMooChannel pChannel){
        moogameMooUser pUser;
        byte[] bytesBuffer;

        if(!(pChannel.IsValid())) return;

        // Stamps the track id just before serialising; it is not kept in the copies made by
        // copyPacketToPacket.
        m_drObject.nTrack=nTrack;

        //send
        switch(nServerRoute){
            case DRROUTE_CLIENT:
                // The client route delivers only to the channel user whose id equals this player's
                // id, and only in blast mode.
                if((pUser=pChannel.FindUser(nId))!=null){
                    if(nDelivery==DRDELIVERY_BLAST){
                        bytesBuffer=m_drObject.ToArray();
                        pUser.BlastText(CRunmoogame.bufferToString(bytesBuffer),0);
                    }
                }
                break;
            case DRROUTE_SERVER:
                // The server route sends to the whole channel, by blast or by send.
                switch(nDelivery){
                    case DRDELIVERY_BLAST:
                        bytesBuffer=m_drObject.ToArray();
                        pChannel.BlastText(CRunmoogame.bufferToString(bytesBuffer),0);
                        break;
                    case DRDELIVERY_SEND:
                        bytesBuffer=m_drObject.ToArray();
                        pChannel.SendText(CRunmoogame.bufferToString(bytesBuffer),0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    void setFrameDelay(int nFrames){
        // Negative values are ignored and the previous delay is kept.
        if(nFrames>=0) nFrameDelay=nFrames;
    }

    void setThreshold(short nThreshold){
        if(nThreshold>=0) this.nThreshold=nThreshold;
    }

    void setMethod(byte nMethod){
        this.nMethod=nMethod;
    }

    void setProjection(short nProjection){
        // A projection of 0 makes projectTarget return at once, so targets are used unprojected.
        this.nProjection=nProjection;
    }

    public int getId(){
        return nId;
    }

    public boolean isInitiated(){
		return nInitiated==DRINIT_INITIATED;
    }

    double objectToPacketDir(short nObjectDirection){
        double dGamma;

        //32 object directions make up a full circle
        dGamma=(Math.PI * nObjectDirection) / 16.0;

        return dGamma;
    }

    double objectToPacketSpeed(short nObjectSpeed){
        double dSpeed;

        // Object speed is stored at eight times packet speed, e.g. 16 becomes 2 position units per
        // frame.
        dSpeed=(double)nObjectSpeed / (double)8;

        return dSpeed;
    }

    //Returns an object direction between 0 and 31 (32 dirs)
    short packetToObjectDir(double dGamma){
        double dDirs;
        short nObjectDir;
        int nDirsPerHalfCircle=16;

        // The result rounds to the nearest of the steps, so π/2 gives 8; a full circle, 32, is 0.
        dDirs=(nDirsPerHalfCircle * dGamma) / Math.PI;
        nObjectDir=(short)Math.round(dDirs);

        // Rounding just below 2π gives 32, which wraps to 0; negative results are clamped to 0.
        nObjectDir=(nObjectDir>31) ? 0:nObjectDir;
        nObjectDir=(nObjectDir<0) ? 0:nObjectDir;

        return nObjectDir;
    }

    short packetToObjectSpeed(double dSpeed){
        short nObjectSpeed;

        // Inverse of objectToPacketSpeed, clamped to 0..100, e.g. 13.0 gives 104, which becomes
        // 100.
        nObjectSpeed=(short)(Math.round(dSpeed*8));
        nObjectSpeed=(nObjectSpeed>100) ? 100:nObjectSpeed;
        nObjectSpeed=(nObjectSpeed<0) ? 0:nObjectSpeed;

        return nObjectSpeed;
    }

    /**
     * Takes a as dy and b as dx and flips dy for screen coordinates. The result lies in [0,2π): dx
     * 10, dy −10 gives π/4, which is direction 4. With dx 0, a positive dy gives 3π/2 and anything
     * else, zero included, gives π/2.
     */
    double getAngle(double a,double b){
        double gamma;

        if(b==0){
            if(a>0){
                gamma=Math.PI+(Math.PI/2d);
            }else{
                gamma=Math.PI/2d;
            }
        }else{
            gamma=(Math.atan2((-a),b));
            gamma=(gamma>=0) ? gamma:gamma+(Math.PI*2);
        }

        return gamma;
    }

    void setDirection(){
        double dGamma;

        dGamma=getAngle((double)(m_drTarget.nYPos-m_drInit.nYPos),
                        (double)(m_drTarget.nXPos-m_drInit.nXPos));

        m_drCurrent.nDir=packetToObjectDir(dGamma);
    }

    void rotateDirection(){
        double dModDir;
        short nModDir;
        double dScaledFactor;

        dScaledFactor=(double)nCurTime/(double)nMaxTime;
        // Blends the plain numeric difference of direction indices by the run fraction, e.g. from
        // 4 to 12 at factor 0.5 gives 8.
        dModDir=((double)(m_drTarget.nDir-m_drInit.nDir))*dScaledFactor;
        nModDir=(short)Math.round(dModDir);
        m_drCurrent.nDir=(short)(m_drInit.nDir + nModDir);
    }

    void projectTarget(moogameDRPACKET src,moogameDRPACKET dest,short ahead){
        // Only position is written to dest, so src and dest may be the same packet. Speed and
        // direction are kept.
        double new_x,new_y;
        short proj_x,proj_y;

        if(ahead==0){
            return;
        }

        new_x   =objectToPacketSpeed(src.nSpeed)*Math.cos(objectToPacketDir(src.nDir)); //moves object to the right if positive
        new_y   =objectToPacketSpeed(src.nSpeed)*-Math.sin(objectToPacketDir(src.nDir));//sine negated for the y-axis
        proj_x  =(short)Math.round(new_x*ahead);
        proj_y  =(short)Math.round(new_y*ahead);

		//fromPoint to where are we going?
        dest.nXPos=(short)(src.nXPos + proj_x);
        dest.nYPos=(short)(src.nYPos + proj_y);
    }

    void deliverByBlast(){
        nDelivery=DRDELIVERY_BLAST;
    }

    void deliverBySend(){
        nDelivery=DRDELIVERY_SEND;
        // Send delivery is only used on the server route, so choosing it also switches the route.
        routeToServer();
    }

    moogameDRPACKET setObject(moogameDRPACKET object){
        // Overwrites the published state; a method of 0 is replaced by the player's method.
        copyPacketToPacket(object,m_drObject);
        return object;
    }

    moogameDRPACKET getObject(moogameDRPACKET object){
        // Copies the published state into the caller's packet and returns that same packet.
        copyPacketToPacket(m_drObject,object);
        return object;
    }

    byte getMethod(){
        return nMethod;
    }

    int numberOfUpdates(){
        return nUpdates;
    }

    void setDirTracking(byte nMode){
        nDirTracking=nMode;
    }

    void setSmoothFactor(short nFrames){
        nSmoothFactor=nFrames;
    }

    //split a double into its integer part and its fractional part
    private double[] javaModf(double dNumber){
        // The int cast truncates toward zero, so the fractional part keeps the sign: −2.7 gives
        // [−2, −0.7].
        double[] doubles=new double[2];
        double dModf;
        int nMod;

        nMod=(int)dNumber;
        dModf=dNumber - (double)nMod;
        doubles[0]=(double)nMod;
        doubles[1]=dModf;

        return(doubles);
    }

    //round a double using the standard <0.5 = towards zero, >=0.5 = away from zero
    short round(double dNumber){
        int nMod;
        double[] dMods;

        dMods=javaModf(dNumber);
        // Half away from zero: 2.5 gives 3, −2.5 gives −3, −2.4 gives −2.
        dMods[1]=Math.abs(dMods[1]);
        if(dMods[1]<0.5){
            nMod=(int)dMods[0];
        }else{ //>=0.5
            nMod=(dNumber>0) ? (int)(dMods[0]+1):(int)(dMods[0]-1);
        }

        return (short)nMod;
    }

}

/*
 * Evaluates extension conditions by numeric code for the CRunmoogame object it was built with.
 * Event-style codes return true outright. Message codes compare the first expression parameter
 * with the subchannel last stored on that object, and state codes query its selected player and
 * channel. Unknown codes give false.
 */
package obviRel;

import Conditions.CCndExtension;

import moo.player.moogameMooUser;

public class moogameCnds{
    public static final int CND_ISCONNECTED         = 0;
    public static final int CND_ONCONNECT           = 1;
    public static final int CND_ONDISCONNECT        = 2;
    public static final int CND_ISSIGNEDON          = 3;
    public static final int CND_ONSIGNON            = 4;
    public static final int CND_ONSIGNOFF           = 5;
    public static final int CND_ISCHANNELMASTER     = 6;
    public static final int CND_ONSTRINGMESSAGE     = 7;
    public static final int CND_ONVALUEMESSAGE      = 8;
    public static final int CND_ONBINARYMESSAGE     = 9;
    public static final int CND_ONOBJECTMESSAGE     = 10;
    public static final int CND_ONUSERISHERE        = 11;
    public static final int CND_ONUSERJOINED        = 12;
    public static final int CND_ONUSERLEFT          = 13;
    public static final int CND_ONNAMECHANGED       = 14;
    public static final int CND_ISUSERNAMEHERE      = 15;
    public static final int CND_ONVALUELOADED       = 16;
    public static final int CND_ONSTRINGLOADED      = 17;
    public static final int CND_ONERROR             = 18;

    /**
     * Holds the rh used to read parameters, the per-message subchannel fields, and selectedPlayer
     * and selectedChannel.
     */
    CRunmoogame thisObject;

    public moogameCnds(CRunmoogame object){
        this.thisObject=object;
    }

    public boolean get(int nID,CCndExtension oCnd){
        switch(nID){
            case CND_ISCONNECTED:
                return c_IsConnected();
            case CND_ONCONNECT:
                // Event-style conditions carry no test of their own and report true whenever
                // evaluated.
                return true;
            case CND_ONDISCONNECT:
                return true;
            case CND_ISSIGNEDON:
                return c_IsSignedOn();
            case CND_ONSIGNON:
                return true;
            case CND_ONSIGNOFF:
                return true;
            case CND_ISCHANNELMASTER:
                return c_IsChannelMaster();
            case CND_ONSTRINGMESSAGE:
                // True only when the requested subchannel equals the one recorded for the last
                // string message; the next three cases do the same for value, binary and object
                // messages.
                return (oCnd.getParamExpression(thisObject.rh,0)==thisObject.nString_subchannel);
            case CND_ONVALUEMESSAGE:
                return (oCnd.getParamExpression(thisObject.rh,0)==thisObject.nValue_subchannel);
            case CND_ONBINARYMESSAGE:
                return (oCnd.getParamExpression(thisObject.rh,0)==thisObject.nBinary_subchannel);
            case CND_ONOBJECTMESSAGE:
                return (oCnd.getParamExpression(thisObject.rh,0)==thisObject.nObject_subchannel);
            case CND_ONUSERISHERE:
                return true;
            case CND_ONUSERJOINED:
                return true;
            case CND_ONUSERLEFT:
                return true;
            case CND_ONNAMECHANGED:
                return true;
            case CND_ISUSERNAMEHERE:
                // Reads the first parameter as a string and looks that name up in the selected
                // channel.
                return (c_IsUserNameHere(oCnd.getParamExpString(thisObject.rh,0)));
            case CND_ONVALUELOADED:
                return true;
            case CND_ONSTRINGLOADED:
                return true;
            case CND_ONERROR:
                return true;
            default:
                break;
        }
        return false;
    }

    private boolean c_IsConnected(){
        // A null or invalid selected player counts as not connected.
        if(thisObject.selectedPlayer!=null && thisObject.selectedPlayer.isValid())
            return thisObject.selectedPlayer.isConnected();

        return false;
    }

    private boolean c_IsSignedOn(){
        // Signed on means the selected channel is valid and has a non-zero id.
        if(thisObject.selectedChannel!=null && thisObject.selectedChannel.IsValid())
            return (thisObject.selectedChannel.GetId()!=0);

        return false;
    }

    private boolean c_IsChannelMaster(){
        moogameMooUser pUser;
    
        if(thisObject.selectedChannel!=null && thisObject.selectedChannel.IsValid()){
            pUser=thisObject.selectedChannel.GetMasterUser();
            if(pUser!=null && pUser.IsValid()){
                if(thisObject.selectedPlayer!=null){
                    // The selected player is master when its id matches the channel master's id.
                    return thisObject.selectedPlayer.GetId()==pUser.GetId();
                }
            }
        }
        return false;
    }

    private boolean isBehavedStr(String sVal){
        // Null and empty strings both count as unusable.
        if(sVal==null) return false;
        if(sVal.length()>0)
            return true;
        else
            return false;
    }

    private boolean c_IsUserNameHere(String sName){
        moogameMooUser pUser;

        if(thisObject.selectedChannel!=null && thisObject.selectedChannel.IsValid()){
            if(isBehavedStr(sName)){
                // Linear scan of the channel's users with a case-sensitive exact match; a null,
                // empty or unmatched name gives false.
                for(int i=0;i<thisObject.selectedChannel.GetUserCount();i++){
                    pUser=thisObject.selectedChannel.GetUser(i);
                    if(pUser.GetName().equals(sName))
                        return true;
                }
            }
        }
        return false;
    }

}

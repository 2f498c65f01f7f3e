/*
 * Answers numbered expression requests by mapping each number in get to a value read from the
 * owning CRunmoogame object. Values come from three places: fields the owner stores directly, the
 * owner's currently selected player, channel or stats object, and a linked chain of
 * moogameCDRPlayer entries starting at oDRMe. Accessors that depend on a selection check it first.
 * If the selection is missing, they call OnError with a code and message and return 0 or "", so
 * the caller still gets a value of the kind it expects. Three expressions take one integer
 * parameter, which get reads from the owner's parameter source before calling the helper.
 */
package obviRel;

import Expressions.CValue;

import moo.player.moogameMooUser;

public class moogameExpr 
{
	/**
	 * Expression numbers used as case labels in get; they run without gaps from 0 to 60. Each
	 * value must stay unique, because a duplicate case label would not compile, and adding an
	 * expression needs both a new constant and a new case.
	 */
	static final int EXP_GETID=0;
	static final int EXP_GETNAME=1;
	static final int EXP_GETIPADDRESS=2;
	static final int EXP_GETCHANNELID=3;
	static final int EXP_GETCHANNELNAME=4;
	static final int EXP_GETUSERCOUNT=5;
	static final int EXP_GETIDFROMLIST=6;
	static final int EXP_GETNAMEFROMLIST=7;
	static final int EXP_GETNAMEUSINGID=8;
	static final int EXP_GETCHANNELMASTERID=9;
	static final int EXP_GETSTRING=10;
	static final int EXP_GETVALUE=11;
	static final int EXP_GETSENDERID=12;
	static final int EXP_GETSENDERNAME=13;
	static final int EXP_GETSENDERIPADDRESS=14;
	static final int EXP_GETUSERID=15;
	/**
	 * Numbers 26 to 59 each map to exactly one getter on the owner's selectedStats object, through
	 * a matching e_Stats_ helper.
	 */
	static final int EXP_GETUSERNAME=16;
	static final int EXP_GETUSERIPADDRESS=17;
	static final int EXP_GETUSEROLDNAME=18;
	static final int EXP_GETERRORNUMBER=19;
	static final int EXP_GETERRORMESSAGE=20;
	static final int EXP_GETMOTD=21;
	static final int EXP_GETVERSION=22;
	static final int EXP_GETSERVERIPADDRESS=23;
	static final int EXP_GETINIVALUE=24;
	static final int EXP_GETINISTRING=25;
	static final int EXP_STATS_RUNTIME=26;
	static final int EXP_STATS_TOTALPACKETCOUNT=27;
	static final int EXP_STATS_TOTALINPACKETCOUNT=28;
	static final int EXP_STATS_TOTALOUTPACKETCOUNT=29;
	static final int EXP_STATS_TOTALBYTECOUNT=30;
	static final int EXP_STATS_TOTALINBYTECOUNT=31;
	static final int EXP_STATS_TOTALOUTBYTECOUNT=32;
	static final int EXP_STATS_AVGPACKETSIZE=33;
	static final int EXP_STATS_AVGINPACKETSIZE=34;
	static final int EXP_STATS_AVGOUTPACKETSIZE=35;
	static final int EXP_STATS_AVGTHROUGHPUT=36;
	static final int EXP_STATS_AVGINTHROUGHPUT=37;
	static final int EXP_STATS_AVGOUTTHROUGHPUT=38;
	static final int EXP_STATS_MAXPACKETSIZE=39;
	static final int EXP_STATS_MAXINPACKETSIZE=40;
	static final int EXP_STATS_MAXOUTPACKETSIZE=41;
	static final int EXP_STATS_MAXTHROUGHPUT=42;
	static final int EXP_STATS_MAXINTHROUGHPUT=43;
	static final int EXP_STATS_MAXOUTTHROUGHPUT=44;
	static final int EXP_STATS_MINPACKETSIZE=45;
	static final int EXP_STATS_MININPACKETSIZE=46;
	static final int EXP_STATS_MINOUTPACKETSIZE=47;
	static final int EXP_STATS_MINTHROUGHPUT=48;
	static final int EXP_STATS_MININTHROUGHPUT=49;
	static final int EXP_STATS_MINOUTTHROUGHPUT=50;
	static final int EXP_STATS_CURRENTTHROUGHPUT=51;
	static final int EXP_STATS_CURRENTINTHROUGHPUT=52;
	static final int EXP_STATS_CURRENTOUTTHROUGHPUT=53;
	static final int EXP_STATS_LASTTHROUGHPUT=54;
	static final int EXP_STATS_LASTINTHROUGHPUT=55;
	static final int EXP_STATS_LASTOUTTHROUGHPUT=56;
	static final int EXP_STATS_LASTPACKETSIZE=57;
	static final int EXP_STATS_LASTINPACKETSIZE=58;
	static final int EXP_STATS_LASTOUTPACKETSIZE=59;
	/**
	 * The only expression answered by walking the moogameCDRPlayer chain rather than reading a
	 * selection or a stored field.
	 */
	static final int EXP_GETNUMBEROFUPDATES=60;
	
	/**
	 * Owner whose fields and selections every expression reads; set once by the constructor and
	 * never reassigned here. Every path in get dereferences it, so a null owner would throw
	 * NullPointerException on the first request.
	 */
	CRunmoogame thisObject;
	public moogameExpr (CRunmoogame _object)
	{ 
		thisObject= _object;
	}
	
	/**
	 * Dispatches one expression number to its value. Some cases call a helper that validates a
	 * selection, and some wrap an owner field directly. A number that matches no case returns 0.
	 */
	public CValue get (int _num)
	{
		switch (_num)
	        {
			case EXP_GETID :
				return e_GetId();
				
			case EXP_GETNAME :
				return e_GetName();

			case EXP_GETIPADDRESS:
				return e_GetIPAddress();

			case EXP_GETCHANNELID:
				return e_GetChannelId();

			case EXP_GETCHANNELNAME:
				return e_GetChannelName();

			case EXP_GETUSERCOUNT:
				return e_GetUserCount();
				
			// The integer parameter is read here, before the helper checks the channel, so it is
			// consumed even when the helper then reports an error and returns a default.
			case EXP_GETIDFROMLIST:
				return e_GetIdFromList(thisObject.ho.getExpParam().getInt());

			case EXP_GETNAMEFROMLIST:
				return e_GetNameFromList(thisObject.ho.getExpParam().getInt());

			// The parameter here is a user id, not a list position, and is passed on unchecked to
			// FindUser.
			case EXP_GETNAMEUSINGID:
				return e_GetNameUsingId(thisObject.ho.getExpParam().getInt());

			case EXP_GETCHANNELMASTERID:
				return e_GetChannelMasterId();

			// The cases from here to EXP_GETERRORMESSAGE wrap owner fields as they are, with no
			// selection check and no error call. They return whatever the owner last stored,
			// including a null string if one was never set.
			case EXP_GETSTRING:
				return new CValue(thisObject.szString);
				
			case EXP_GETVALUE:
				return new CValue(thisObject.nValue);
				
			case EXP_GETSENDERID:
				return new CValue(thisObject.nSenderId);
				
			case EXP_GETSENDERNAME:
				return new CValue(thisObject.szSenderName);
				
			case EXP_GETSENDERIPADDRESS:
				return new CValue(thisObject.szSenderIP);
				
			case EXP_GETUSERID:
				return new CValue(thisObject.nUserId);
				
			case EXP_GETUSERNAME:
				return new CValue(thisObject.szUserName);
				
			case EXP_GETUSERIPADDRESS:
				return new CValue(thisObject.szUserIP);
				
			case EXP_GETUSEROLDNAME:
				return new CValue(thisObject.szUserOldName);
				
			// The error number and message are also plain owner fields, read back as last stored.
			case EXP_GETERRORNUMBER:
				return new CValue(thisObject.nErrNumber);
				
			case EXP_GETERRORMESSAGE:
				return new CValue(thisObject.szErrString);	
			
			case EXP_GETMOTD:
				return e_GetMOTD();
				
			case EXP_GETVERSION:
				return e_GetVersion();
				
			case EXP_GETSERVERIPADDRESS:
				return e_GetServerIPAddress();

			// The INI value and string are owner fields like the ones above, returned without any
			// check.
			case EXP_GETINIVALUE:
				return new CValue(thisObject.nINIValue);
				
			case EXP_GETINISTRING:
				return new CValue(thisObject.szINIString);
                
            case EXP_STATS_RUNTIME:
                return e_Stats_Runtime ();
                
            case EXP_STATS_TOTALPACKETCOUNT:
                return e_Stats_TotalPacketCount();
                
            case EXP_STATS_TOTALINPACKETCOUNT:
                return e_Stats_TotalInPacketCount();
                
            case EXP_STATS_TOTALOUTPACKETCOUNT:
                return e_Stats_TotalOutPacketCount();
                
            case EXP_STATS_TOTALBYTECOUNT:
                return e_Stats_TotalByteCount ();
                
            case EXP_STATS_TOTALINBYTECOUNT:
                return e_Stats_TotalInByteCount();
                
            case EXP_STATS_TOTALOUTBYTECOUNT:
                return e_Stats_TotalOutByteCount ();
                
            case EXP_STATS_AVGPACKETSIZE:
                return e_Stats_AvgPacketSize();
                
            case EXP_STATS_AVGINPACKETSIZE:
                return e_Stats_AvgInPacketSize();
                
            case EXP_STATS_AVGOUTPACKETSIZE:
                return e_Stats_AvgOutPacketSize();
                
            case EXP_STATS_AVGTHROUGHPUT:
                return e_Stats_AvgThroughput ();
                
            case EXP_STATS_AVGINTHROUGHPUT:
                return e_Stats_AvgInThroughput();
                
            case EXP_STATS_AVGOUTTHROUGHPUT:
                return e_Stats_AvgOutThroughput ();
                
            case EXP_STATS_MAXPACKETSIZE:
                return e_Stats_MaxPacketSize();
                
            case EXP_STATS_MAXINPACKETSIZE:
                return e_Stats_MaxInPacketSize();
                
            case EXP_STATS_MAXOUTPACKETSIZE:
                return e_Stats_MaxOutPacketSize ();
                
            case EXP_STATS_MAXTHROUGHPUT:
                return e_Stats_MaxThroughput();
                
            case EXP_STATS_MAXINTHROUGHPUT:
                return e_Stats_MaxInThroughput();
                
            case EXP_STATS_MAXOUTTHROUGHPUT:
                return e_Stats_MaxOutThroughput();
                
            case EXP_STATS_MINPACKETSIZE:
                return e_Stats_MinPacketSize();
                
            case EXP_STATS_MININPACKETSIZE:
                return e_Stats_MinInPacketSize();
                
            case EXP_STATS_MINOUTPACKETSIZE:
                return e_Stats_MinOutPacketSize();
                
            case EXP_STATS_MINTHROUGHPUT:
                return e_Stats_MinThroughput();
                
            case EXP_STATS_MININTHROUGHPUT:
                return e_Stats_MinInThroughput();
                
            case EXP_STATS_MINOUTTHROUGHPUT:
                return e_Stats_MinOutThroughput();
                
            case EXP_STATS_CURRENTTHROUGHPUT:
                return e_Stats_CurrentThroughput();
                
            case EXP_STATS_CURRENTINTHROUGHPUT:
                return e_Stats_CurrentInThroughput();
                
            case EXP_STATS_CURRENTOUTTHROUGHPUT:
                return e_Stats_CurrentOutThroughput();
                
            case EXP_STATS_LASTTHROUGHPUT:
                return e_Stats_LastThroughput();
                
            case EXP_STATS_LASTINTHROUGHPUT:
                return e_Stats_LastInThroughput();
                
            case EXP_STATS_LASTOUTTHROUGHPUT:
                return e_Stats_LastOutThroughput();
                
            case EXP_STATS_LASTPACKETSIZE:
                return e_Stats_LastPacketSize();
                
            case EXP_STATS_LASTINPACKETSIZE:
                return e_Stats_LastInPacketSize ();
                
            case EXP_STATS_LASTOUTPACKETSIZE:
                return e_Stats_LastOutPacketSize ();
				
			case EXP_GETNUMBEROFUPDATES:
				return e_GetNumberOfUpdates();
				
		}
		// Reached only when no case matched, for example a number of 61 or a negative one; no
		// error is reported and the caller receives numeric 0.
		return new CValue(0);
	}
	
	/**
	 * Returns the selected player's id, or 0 after reporting code 5 when no valid player is
	 * selected. The same guard, code and message are repeated in every player-based helper below.
	 */
	private CValue e_GetId ()
	{
		// The null test must come first: the short-circuit || stops isValid from running on a null
		// reference. Player objects expose isValid, while channel and user objects expose IsValid.
		if (thisObject.selectedPlayer==null || !thisObject.selectedPlayer.isValid())
		{
			thisObject.OnError(5,"Bad Player object, you must select a Player.",true);
			return new CValue(0);
		}
		return new CValue (thisObject.selectedPlayer.GetId());
	}

	/**
	 * String variant of the player guard: on failure it reports code 5 and returns "" instead of
	 * 0, so the result keeps the text type the expression promises.
	 */
	private CValue e_GetName ()
	{
		if (thisObject.selectedPlayer==null||!thisObject.selectedPlayer.isValid())
		{
			thisObject.OnError(5,"Bad Player object, you must select a Player.",true);
			return new CValue("");
		}
		return new CValue(thisObject.selectedPlayer.GetName());
	}
	
	/**
	 * Same player guard; the address text comes straight from GetIP on the selected player.
	 */
	private CValue e_GetIPAddress()
	{
		if (thisObject.selectedPlayer==null || !thisObject.selectedPlayer.isValid())
		{
			thisObject.OnError(5,"Bad Player object, you must select a Player.",true);
			return new CValue("");			
		}
		return new CValue(thisObject.selectedPlayer.GetIP());
	}
		
	/**
	 * Returns the selected channel's id, or reports code 6 and returns 0 when no valid channel is
	 * selected. Every channel-based helper below shares this guard.
	 */
	private CValue e_GetChannelId()
	{
		// Null is checked before IsValid for the same short-circuit reason as the player guard.
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", true);
			return new CValue(0);			
		}
		return new CValue(thisObject.selectedChannel.GetId());
	}

	private CValue e_GetChannelName()
	{
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", true);
			return new CValue("");			
		}
		return new CValue(thisObject.selectedChannel.GetName());
	}

	/**
	 * The count returned here is the same bound the two list helpers use to validate their index.
	 */
	private CValue e_GetUserCount()
	{
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", true);
			return new CValue(0);			
		}
		return new CValue(thisObject.selectedChannel.GetUserCount());
	}

	/**
	 * Looks up a user by zero-based position in the selected channel. Both the channel and the
	 * index are checked, and each failure has its own error code and returns 0.
	 */
	private CValue e_GetIdFromList(int iIndex)
	{
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", true);
			return new CValue(0);			
		}
		// Valid positions run from 0 to GetUserCount() minus 1. With 3 users, indices 0, 1 and 2
		// pass; 3 or -1 report code 13 and yield 0.
		if (iIndex<0 || iIndex>=thisObject.selectedChannel.GetUserCount())
		{
			thisObject.OnError(13, "Invalid User index.", true);
			return new CValue(0);			
		}
		// The object returned by GetUser is used without a null check, so the bound check above is
		// the only guard on this lookup.
		return new CValue(thisObject.selectedChannel.GetUser(iIndex).GetId());
	}

	/**
	 * Same two-step check as e_GetIdFromList, but failures return "" to match the name result.
	 */
	private CValue e_GetNameFromList(int iIndex)
	{
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", true);
			return new CValue("");			
		}
		if (iIndex<0 || iIndex>=thisObject.selectedChannel.GetUserCount())
		{
			thisObject.OnError(13, "Invalid User index.", true);
			return new CValue("");			
		}
		return new CValue(thisObject.selectedChannel.GetUser(iIndex).GetName());
	}

	/**
	 * Looks up a user by id rather than position. An unknown id is not treated as an error: it
	 * returns "" without calling OnError, while a missing channel still reports code 6.
	 */
	private CValue e_GetNameUsingId(int iId)
	{
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", true);
			return new CValue("");					
		}
		// FindUser is relied on to return null when no user in the channel has this id, and the
		// next line tests for that.
		moogameMooUser pUser = thisObject.selectedChannel.FindUser(iId);
		// Returning "" here lets callers test for an empty name to detect a missing user without
		// triggering the error path.
		if (pUser == null)
			return new CValue("");
		return new CValue(pUser.GetName());
	}

	/**
	 * Two levels of checking: first the selected channel (code 6), then the channel's master user
	 * (code 7). Either failure yields 0, so 0 cannot tell a missing master apart from a master
	 * whose id really is 0.
	 */
	private CValue e_GetChannelMasterId()
	{
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", true);
			return new CValue(0);			
		}
		// The master user comes from the channel itself, not from any separate user selection on
		// the owner.
		moogameMooUser pUser = thisObject.selectedChannel.GetMasterUser();
		// Null is again tested before IsValid so that a channel without a master does not throw.
		if (pUser == null||!pUser.IsValid())
		{
			thisObject.OnError(7, "Bad User object, you must select a User.", true);
			return new CValue(0);
		}
		return new CValue(pUser.GetId());
	}

	/**
	 * Reads the message-of-the-day text from the selected player; on an invalid player it reports
	 * code 5 and returns "".
	 */
	private CValue e_GetMOTD()
	{
		if (thisObject.selectedPlayer==null || !thisObject.selectedPlayer.isValid())
		{
			thisObject.OnError(5,"Bad Player object, you must select a Player.",true);
			return new CValue("");			
		}
		return new CValue(thisObject.selectedPlayer.GetMOTD());
	}
	
	/**
	 * The version is returned as a number, so the failure default here is 0 rather than "".
	 */
	private CValue e_GetVersion()
	{
		if (thisObject.selectedPlayer==null || !thisObject.selectedPlayer.isValid())
		{
			thisObject.OnError(5,"Bad Player object, you must select a Player.",true);
			return new CValue(0);			
		}
		return new CValue(thisObject.selectedPlayer.getVersion());
	}
	
	/**
	 * The server address is read from the player object, so a valid player selection is required
	 * even though the value is not about that player.
	 */
	private CValue e_GetServerIPAddress()
	{
		if (thisObject.selectedPlayer==null || !thisObject.selectedPlayer.isValid())
		{
			thisObject.OnError(5,"Bad Player object, you must select a Player.",true);
			return new CValue("");			
		}
		return new CValue(thisObject.selectedPlayer.GetServerIP());	
    }
    
    /**
     * Stats helpers test only for null: unlike player and channel, no validity method is called,
     * so any non-null stats object is accepted. On null each one reports code 21 and returns 0.
     */
    private CValue e_Stats_Runtime()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        // Runtime is passed through as the getter returns it; which CValue constructor runs
        // depends on the getter's declared return type.
        return new CValue(thisObject.selectedStats.getRuntime ());
    }
    
    private CValue e_Stats_TotalPacketCount()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getPacketCount ());
    }
    
    private CValue e_Stats_TotalInPacketCount()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getInPacketCount ());
    }
    
    private CValue e_Stats_TotalOutPacketCount()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getOutPacketCount ());
    }
    
    /**
     * Byte totals come from getTotalBytes, getInBytes and getOutBytes, and each is wrapped without
     * any scaling or conversion here.
     */
    private CValue e_Stats_TotalByteCount ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getTotalBytes());
    }
    
    private CValue e_Stats_TotalInByteCount ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getInBytes());
    }
    
    private CValue e_Stats_TotalOutByteCount ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getOutBytes());
    }
    
    /**
     * Averages are computed inside the stats object; this layer adds no division, so any handling
     * of zero packets lies with getAveragePacketSize.
     */
    private CValue e_Stats_AvgPacketSize ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getAveragePacketSize ());
    }
    
    private CValue e_Stats_AvgInPacketSize ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getAverageInPacketSize());
    }
    
    private CValue e_Stats_AvgOutPacketSize ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getAverageOutPacketSize());
    }
    
    /**
     * The Avg throughput expressions map to getThroughput, getInThroughput and getOutThroughput,
     * which have no "average" in their names, so the mapping is kept only by these method pairs.
     */
    private CValue e_Stats_AvgThroughput ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getThroughput ());
    }
    
    private CValue e_Stats_AvgInThroughput ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getInThroughput ());
    }
    
    private CValue e_Stats_AvgOutThroughput ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getOutThroughput ());
    }
    
    /**
     * The Max packet size expressions read the getBiggest... getters, again matched by name only
     * in these helpers.
     */
    private CValue e_Stats_MaxPacketSize()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getBiggestPacket ());
    }
    
    private CValue e_Stats_MaxInPacketSize()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getBiggestInPacket ());
    }
    
    private CValue e_Stats_MaxOutPacketSize()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getBiggestOutPacket());
    }
    
    /**
     * The Max throughput expressions map to the getHighest... getters on the stats object.
     */
    private CValue e_Stats_MaxThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getHighestThroughput());
    }
    
    private CValue e_Stats_MaxInThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getHighestInThroughput());
    }
    
    private CValue e_Stats_MaxOutThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getHighestOutThroughput());
    }
    
    /**
     * The Min packet size expressions read the getSmallest... getters; whatever those return
     * before any packet is seen is passed on unchanged.
     */
    private CValue e_Stats_MinPacketSize()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getSmallestPacket());
    }
    
    private CValue e_Stats_MinInPacketSize()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getSmallestInPacket());
    }
    
    private CValue e_Stats_MinOutPacketSize()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getSmallestOutPacket());
    }
    
    private CValue e_Stats_MinThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLowestThroughput());
    }
    
    private CValue e_Stats_MinInThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLowestInThroughput());
    }
    
    private CValue e_Stats_MinOutThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLowestOutThroughput());
    }
    
    /**
     * Current and Last throughput come from two separate getter families (getCurrent...Reading and
     * getLast...Reading); this class only forwards them and keeps no reading of its own.
     */
    private CValue e_Stats_CurrentThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getCurrentThroughputReading());
    }
    
    private CValue e_Stats_CurrentInThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getCurrentInThroughputReading());
    }
    
    private CValue e_Stats_CurrentOutThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getCurrentOutThroughputReading());
    }
    
    private CValue e_Stats_LastThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLastThroughputReading());
    }
    
    private CValue e_Stats_LastInThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLastInThroughputReading());
    }
    
    private CValue e_Stats_LastOutThroughput()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLastOutThroughputReading());
    }
    
    /**
     * The last packet sizes are forwarded with the same null-only guard as every other stats
     * expression.
     */
    private CValue e_Stats_LastPacketSize()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLastPacketSize());
    }
    
    private CValue e_Stats_LastInPacketSize ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLastInPacketSize ());
    }
    
    private CValue e_Stats_LastOutPacketSize ()
    {
        if (thisObject.selectedStats == null)
        {
            thisObject.OnError(21,"Bad Stats object, you must select Stats.",true);
            return new CValue(0);
        }
        return new CValue(thisObject.selectedStats.getLastOutPacketSize ());
    }
    
	/**
	 * Counts updates for the owner's oDRObj by finding its entry in the chain that starts at
	 * oDRMe. No selection is involved and no error is reported; if no entry matches, the result is
	 * 0.
	 */
	private CValue e_GetNumberOfUpdates()
	{
		// Starts at the chain head each time, so the result reflects the chain as it stands at the
		// moment the expression is evaluated.
		moogameCDRPlayer pplayer = thisObject.oDRMe;
		// The walk stops at the first null link, so the chain must end in null for this loop to
		// finish when there is no match.
		while ( pplayer != null )
		{
			// Entries are matched by reference with ==, so only the very same object as oDRObj
			// counts. The first matching entry wins, even if later entries share the same source.
			if ( pplayer.getSourceObject() == thisObject.oDRObj )
			{
				return new CValue(pplayer.numberOfUpdates());
			}
			// Advances through the chain using each entry's own next link.
			pplayer=pplayer.getNextDRPlayer();
		}
		// Reached when the chain is empty (oDRMe is null) or no entry's source is oDRObj, in which
		// case the count reads as 0.
		return new CValue(0);			
	}                           
}

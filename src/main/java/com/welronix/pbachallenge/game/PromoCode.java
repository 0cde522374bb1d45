/*
 * Parses promo code entries from the store data into objects, checks whether a typed code may be
 * redeemed, and applies its reward to a save game. The static list is built lazily on the first
 * lookup through CanUsePromo or GetPromo. That first load also subscribes LoadPromoCodes to the
 * StoreDataChanged notification, so the list is rebuilt whenever store data changes. CanUsePromo
 * returns null when a code passes every check. GiveReward records the code's Id in the save game,
 * and CanUsePromo later uses that record to refuse the same code.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class PromoCode {
	/**
	 * Null until the first load; after that it is always a list, possibly empty, that each reload
	 * replaces wholesale.
	 */
	private static List<PromoCode> PromoCodes;
	
	public enum PromoType {
		Ball,
		Pins,
		Tickets,
        ProPlayer,
        DiscountBall
	}
	
	public PromoType promoType;
	public String ItemID;
	public int Quantity; //for tickets and/or pins
	public String Code;	
	/**
	 * Validity window in milliseconds, converted from the seconds in the store entry.
	 */
	public long StartDate;
	public long EndDate;
    public int DiscountPinPrice;
    public int DiscountTicketPrice;
    public String DiscountDescription;
    public String DiscountCustomMessage;
	public int Id;
	
	
	/**
	 *
	 * Promocode sync formatting
	 * 
	 * {
	 *			"uid": 17,
	 * 			"code": "SAMPLE0",
	 * 			"start": 1311600000,//seconds
	 * 			"end": 1312804800,//seconds
	 * 			"ball": "Black_Dragon",//null for none
	 * 			"player": null,//null for none
	 * 			"pins": 50,//missing for none
	 * 			"tickets": 1000,//missing for none
	 * 			"discount": null //optional, turns a ball code into a discount
	 * }
	 */
	public PromoCode(Dictionary promoDict){
        //Extract the necessary information
		String storeBowlingBall = promoDict.getString("ball");
		String storePlayer = promoDict.getString("player");
        // The discount block is optional; without it the discount fields keep their defaults.
        Dictionary discountDict = promoDict.containsKey("discount") ? promoDict.getDictionary("discount") : null;
		int storePinValue = promoDict.getInt("pins", 0);
		int storeTicketValue = promoDict.getInt("tickets", 0);
		// The store gives seconds, so multiplying by 1000 gives milliseconds: 1311600000 becomes
		// 1311600000000.
		StartDate = promoDict.getLong("start")*1000l;
		EndDate = promoDict.getLong("end")*1000l;
		// A missing uid gives Id 0.
		Id = promoDict.getInt("uid", 0);
        
        if (discountDict != null) {
            ParseDiscountDict(discountDict);
        }
        
        // The first field present decides the type, in the order ball, player, positive pins, then
        // tickets; a discount only turns a ball code into DiscountBall. An entry with neither pins
        // nor tickets ends up as Tickets with Quantity 0.
        if (storeBowlingBall != null) {
            this.promoType = discountDict != null ? PromoType.DiscountBall : PromoType.Ball;
            this.ItemID = storeBowlingBall;
        } else if (storePlayer != null) {
            this.promoType = PromoType.ProPlayer;
            this.ItemID = storePlayer;
        } else if (storePinValue > 0) {
            this.promoType = PromoType.Pins;
            Quantity = storePinValue;
        } else {
            this.promoType = PromoType.Tickets;
            Quantity = storeTicketValue;
        }
            
        Code = promoDict.getString("code");
	}

    /**
     * Reads the discounted prices and description; DiscountCustomMessage stays null when
     * customMessage is absent.
     */
    void ParseDiscountDict(Dictionary discountDict) {
        DiscountPinPrice = discountDict.getInt("pins");
        DiscountTicketPrice = discountDict.getInt("tickets");
        DiscountDescription = discountDict.getString("discountDescription");
        if (discountDict.containsKey("customMessage"))
            DiscountCustomMessage = discountDict.getString("customMessage");
    }
	
	/**
	 * Ball codes mark the ball owned, player codes unlock the opponent, and Pins awards premium
	 * currency; any other type goes to the basic-currency branch by Quantity. The Id is then
	 * recorded as used in every case.
	 */
	public void GiveReward(SaveGame sg) {
		if (promoType==PromoType.Ball) {
			BowlingBall ball = BowlingBall.getBowlingBall(ItemID);
			ball.setOwned(sg, true);
		} else if (promoType==PromoType.ProPlayer) {
			ComputerPlayer.getPlayer(ItemID);
			Unlockables.setLocked(sg, Unlockables.Type.OPPONENT, ItemID, false, "Promo Code");
		} else if (promoType==PromoType.Pins) {
			sg.currency.premium.awardInGame(Quantity);
		} else {
			sg.currency.basic.awardInGame(Quantity);
		}
		sg.gameData.promoCodes.AddCode(Id);
	}
	
	public boolean IsDiscount() {
		return promoType == PromoType.DiscountBall;
	}
	
	private static void EnsurePromoCodesLoaded() {
		// The observer is registered only here, and LoadPromoCodes always leaves the list
		// non-null, so the registration happens once.
		if (PromoCodes==null)
        {
			LoadPromoCodes(null);
            NotificationCenter.getDefaultCenter().addObserver(PromoCode.class, "LoadPromoCodes", "StoreDataChanged", null);
        }
	}
	
	/**
	 * Builds a fresh list from the store's promoCodes array. A missing array leaves an empty list,
	 * so lookups answer "Code not found" and do not retry the load. The notification argument is
	 * not read.
	 */
	public static void LoadPromoCodes(Notification note) {
		StoreData sd = StoreData.getStoreData();
		List<Dictionary> promoCodeList = sd.getList("promoCodes");
		PromoCodes = new ArrayList<PromoCode>();
		if (promoCodeList != null)
        {
			for(Dictionary promoCode:promoCodeList) {
				PromoCodes.add(new PromoCode(promoCode));
			}
		}
	}
	
	/**
	 * Returns an error string if promo cannot be used, null if OK
	 */
	public static String CanUsePromo(String promoCode, SaveGame sg) {
		EnsurePromoCodesLoaded();

		// Normalising here and again in GetPromo is harmless, because a second conversion gives
		// the same result.
		PromoCode pc = GetPromo(ConvertToCaseInsensitiveFormat(promoCode));
		
		if (pc==null) {
			return "Code not found";
		}
		// The check goes by Id, so the same code typed with different casing is still refused.
		if (sg.gameData.promoCodes.CheckIfCodeHasBeenUsed(pc.Id)) {
			return "You've already used this code";
		}
		
		// Both bounds are inclusive: a timestamp exactly equal to StartDate or EndDate passes.
		if(TimeUtils.bestGuessCurrentTimestamp()<pc.StartDate) {
			return "That code cannot be used yet";
		}
		
		if(TimeUtils.bestGuessCurrentTimestamp()>pc.EndDate) {
			return "That code is expired";
		}
		
		// Ball and discount-ball codes are refused when the ball is already owned.
		if((pc.promoType==PromoType.Ball) || (pc.promoType == PromoType.DiscountBall)) {
			BowlingBall ball = BowlingBall.getBowlingBall(pc.ItemID);
			if (ball.owned(sg)){
				return "This code was for the "+ball.getName() + ", which you already own.";
			}
		}
		
		return null;
			
	}
	
	/**
	 * Linear scan; if two codes normalise to the same text, the first in store order wins.
	 */
	public static PromoCode GetPromo(String promoCode) {
		EnsurePromoCodesLoaded();
	
		promoCode = ConvertToCaseInsensitiveFormat(promoCode);
		for(PromoCode pc : PromoCodes) {
			if(ConvertToCaseInsensitiveFormat(pc.Code).equals(promoCode)) {
				return pc;
			}
		}
		return null;
	}

    /**
     * Lower-cases the code and turns every digit zero into the letter o, so "SAMPLE0", "sample0"
     * and "SampleO" all become "sampleo". A null code throws NullPointerException at toLowerCase.
     */
    public static String ConvertToCaseInsensitiveFormat(String promoCode) {
        StringBuilder sb = new StringBuilder(promoCode.toLowerCase());
        for(int i=0; i < sb.length();i++) {
            if(sb.charAt(i)=='0') 
                sb.setCharAt(i, 'o');
        }
        return sb.toString();
    }
}

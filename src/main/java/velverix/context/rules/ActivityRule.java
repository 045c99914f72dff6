/*
 * Turns one JSON rule definition into fields and decides, against a ContextData snapshot and the
 * device clock, whether the rule applies and may be shown. The constructor runs parseJson, which
 * fills the fields one key at a time and keeps the defaults for anything missing or mistyped.
 * matches combines up to four rule groups: what, where, when and who. toMap flattens each group's
 * JSON array into a map of key to operator/value pairs, and a per-group matcher turns every pair
 * into one boolean and needs all of them true. getTargetingResult reports the who-rules as an
 * integer status, while isExpired and canShow apply the date window, the foreground app, the show
 * limit and the past usage range, each reading the current time afresh on every call.
 */
package velverix.context.rules;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextData;

/**
 * Apart from setRowId and setLabel, every field is assigned only inside parseJson, so the rule's
 * definition is fixed once the constructor returns.
 */
public class ActivityRule {

	private long rowId = -1;
	private String label = "";
	private String id = "";
	private String templateId ="";
	private String type ="";
	
	/**
	 * Epoch milliseconds from "ed" and "sd", compared with System.currentTimeMillis(); -1 means
	 * the key was absent or not a number.
	 */
	private long endTime = -1;
	private long startTime = -1;
	
    /**
     * From "fre"."show": either "always", or a decimal count that canShow uses as the maximum
     * number of shows.
     */
    private String showMode = "";
    /**
     * From "fre": rangeStatus ("lt" or "gt"), rangeValue (the usage limit) and pastDays (how many
     * recent days count) drive the past-usage check in canShow, which runs only when all three are
     * non-empty.
     */
    private String rangeStatus = "";
    private String rangeValue = "";
    private String pastDays = "";
    
    
    private boolean allWeek = false;
    /**
     * Integer weekday numbers from "days"; stays null when the key is missing or the array is
     * empty, and isScheduledNow then accepts every weekday.
     */
    private ArrayList days = null;
    private boolean allDay = false;
    /**
     * Hours of day from "time"."start" and "time"."end", both compared inclusively with the
     * current hour; -1 means unset.
     */
    private int startHour = -1;
    private int endHour = -1; 
    
	/**
	 * Each holds the matching array under "aud" (when, where, what, who) and stays null unless
	 * that array is non-empty, so null always means the group is not defined.
	 */
	private JSONArray whenRules = null;
	private JSONArray whereRules = null;
	private JSONArray whatRules = null;
	private JSONArray whoRules = null;
   
	/**
	 * The "data" object serialized back to a string; "" when it is absent or empty.
	 */
	private String extraData = "";

	
	/**
	 * A malformed JSON string does not throw here: parseJson swallows the error and every field
	 * keeps its default, so the rule has no groups and matches returns true for it.
	 */
	public ActivityRule(String json)
    { 
		parseJson(json);
    }
	
	public void setRowId(long rowId)
	{
		this.rowId = rowId;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public String getTemplateId()
	{
		return this.templateId;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	/**
	 * Returns "" unless the definition had a non-empty "data" object.
	 */
	public String getData()
	{
		return this.extraData;
	}
	
	private void parseJson(String json)
	{	
		try {
			
			// The constructor throws for text that is not a JSON object, which the outer catch
			// absorbs, leaving every field at its default.
			JSONObject jObject = new JSONObject(json);
			if(jObject != null && jObject.length() > 0)
			{
				
				// Each key sits in its own try, so one missing or mistyped key leaves only its own
				// field at the default and the remaining keys still load.
				try
				{
					this.id = jObject.getString("_id");
				}
				catch(Exception f){}
				
				try
				{
					this.templateId = jObject.getString("tid");
				}
				catch(Exception f){}
				
				try
				{
					this.type = jObject.getString("t");
				}
				catch(Exception f){}
				
				try
				{
					this.startTime = jObject.getLong("sd");
				}
				catch(Exception f){}
				
				try
				{
					this.endTime = jObject.getLong("ed");
				}
				catch(Exception f){}
				
				try
				{
					  // A missing or non-object "fre" skips all four frequency fields together.
					  JSONObject freObj = jObject.getJSONObject("fre");
					  if(freObj != null && freObj.length() > 0)
					  {
						  try
							{
							  this.showMode = freObj.getString("show");
							}
							catch(Exception f){}
						  
						  
						  try
							{
							  this.rangeStatus = freObj.getString("rangeStatus");
							}
							catch(Exception f){}
						  
						  
						  try
							{
							  this.rangeValue = freObj.getString("rangeValue");
							}
							catch(Exception f){}
						  
						  try
							{
							  this.pastDays = freObj.getString("pastDays");
							}
							catch(Exception f){}
						  						  						  
					  }
				}
				catch(Exception f){}
				
				
				try
				{
					this.allWeek = jObject.getBoolean("allweek");
				}
				catch(Exception f){}
				

				try
				{
					this.allDay = jObject.getBoolean("allday");
				}
				catch(Exception f){}
				
				try
				{
					JSONObject timeObj = jObject.getJSONObject("time");
					if(timeObj != null && timeObj.length() > 0)
					{
					  try
					  {
						this.startHour = timeObj.getInt("start");
					  }
					  catch(Exception e){}
					  
					  try
					  {
						this.endHour = timeObj.getInt("end");
					  }
					  catch(Exception e){}
					}
				}
				catch(Exception f){}
												
				try
				{
					JSONArray daysArr = jObject.getJSONArray("days");
					if(daysArr != null && daysArr.length() > 0)
					{
					  
					  try
					  {
						
						// The list is created before the loop, so if an entry can't be read as an
						// int the loop stops there and days keeps only the entries read before it.
						this.days = new ArrayList();
						
						for (int k = 0; k < daysArr.length(); k++) 
						{
							this.days.add(new Integer(daysArr.getInt(k)));
						}
					  }
					  catch(Exception e){}
					}
				}
				catch(Exception f){}
				
				
				try
				{
					// The four groups are read independently; an absent or empty array leaves its
					// field null, and matches then does not count that group.
					JSONObject rulesObj = jObject.getJSONObject("aud");
					if(rulesObj != null && rulesObj.length() > 0)
					{
					  try
						{
						  JSONArray whereArr = rulesObj.getJSONArray("where");
						  if(whereArr != null && whereArr.length() > 0)
						  {
							  this.whereRules = whereArr;
						  }
						}
						catch(Exception f){}
					  
					  try
						{
						  JSONArray whenArr = rulesObj.getJSONArray("when");
						  if(whenArr != null && whenArr.length() > 0)
						  {
							  this.whenRules = whenArr;
						  }
						}
						catch(Exception f){}
					  
					  try
						{
						  JSONArray whoArr = rulesObj.getJSONArray("who");
						  if(whoArr != null && whoArr.length() > 0)
						  {
							  this.whoRules = whoArr;
						  }
						}
						catch(Exception f){}
					  
					  try
						{
						  JSONArray whatArr = rulesObj.getJSONArray("what");
						  if(whatArr != null && whatArr.length() > 0)
						  {
							  this.whatRules = whatArr;
						  }
						}
						catch(Exception f){}
					  
					  
					}
				}
				catch(Exception f){}
				
				try
				{
					// Only a JSON object is accepted under "data"; any other type throws, which is
					// ignored, leaving "".
					JSONObject extraObj = jObject.getJSONObject("data");
					if(extraObj != null && extraObj.length() > 0)
					{
						this.extraData = extraObj.toString();
					}
				}
				catch(Exception f){}
				
				
			}
		}
		catch(Exception e){}
	}
	
	
	// A rule matches when every rule group it defines matches.
	public boolean matches(ContextData contextData)
	{
		// Only groups that exist are counted, so groupCount is between 0 and 4 and a rule with no
		// groups matches because 0 equals 0. Every defined group is evaluated even after one
		// fails; e.g. with what and when defined and only what matching, the counts are 2 and 1
		// and the result is false.
		boolean ret = false;
		
		int groupCount = 0;
		int matchedCount = 0;
		
		boolean hasEventRules = hasEventRules();
		boolean hasLocationRules = hasLocationRules();
		boolean hasScheduleRule = hasScheduleRule();
		boolean hasAudienceRule = hasAudienceRules();
		
		
		boolean whatRes = false;
		boolean whereRes = false;
		boolean whenRes = false;
		boolean whoRes = false;
		
		if(hasEventRules)
		{
			++groupCount;
			whatRes = matchesEvent(contextData);
			if(whatRes){ ++matchedCount;}
		}
		
		if(hasLocationRules)
		{
			++groupCount;
			whereRes = matchesLocation(contextData);
			if(whereRes){ ++matchedCount;}
		}
		
		if(hasScheduleRule)
		{
			++groupCount;
			// Unlike the other three groups, this one ignores contextData and depends only on the
			// current day and time.
			whenRes = isScheduledNow();
			if(whenRes){ ++matchedCount;}
		}
		
		if(hasAudienceRule)
		{
			++groupCount;
			whoRes = matchesAudienceRules(contextData);
			if(whoRes){ ++matchedCount;}
		}
		
		if(groupCount == matchedCount)
		{
			ret = true;
		}
		
		return ret;
	}
	
	// Turns an array of rule objects into a map of rule key to its operator/value pairs.
	private HashMap toMap(JSONArray rules)
	{
		// Each array element is an object whose keys map to objects of operator to value, e.g.
		// [{"home":{"true":1}}] gives {home={true=1}}. A key repeated in a later element replaces
		// the earlier entry, because HashMap.put overwrites.
		HashMap ret = new HashMap();
		
		for(int i = 0; i < rules.length(); i++)
		{
			try 
			{
				JSONObject ruleObj = rules.getJSONObject(i);
				if(ruleObj != null && ruleObj.length() > 0)
				{
					Iterator keys = ruleObj.keys();
					if(keys != null && keys.hasNext())
					{
						while(keys.hasNext())
						{
							String key = (String)keys.next();
							if(key != null && key.length() > 0)
							{
								// A key whose value is not an object makes getJSONObject throw;
								// the catch then skips the rest of this element, but keys already
								// put from it stay in the map.
								JSONObject operators = ruleObj.getJSONObject(key);
								HashMap pairs = new HashMap();
								if(operators != null && operators.length() >0)
								{
									
									Iterator operatorKeys = operators.keys();
									if(operatorKeys != null && operatorKeys.hasNext())
									{
										while(operatorKeys.hasNext())
										{
											String operator = (String)operatorKeys.next();
											if(operator != null && operator.length() > 0)
											{
												
												  // Values keep the type org.json parsed them as
												  // (String, number, JSONObject and so on), so each
												  // matcher casts them to the type it expects.
												  Object obj = operators.get(operator);
												  if(obj != null)
												  {
												   pairs.put(operator, obj);  
												  }
											  
											  
											}
										}
									}
								}
								// The key is stored even when it has no operators; the matchers
								// skip keys with an empty operator map, so such a key adds no
								// result.
								ret.put(key, pairs);
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				
			}
		}
		
		return ret;
	}
	
	
	
	/**
	 * Each key of hMap names a time slot with fixed hours, or "custom" with the hours in the
	 * operator's value. The operator picks the test: "true", "eq", "exists" and "regex" require
	 * the current time to be inside the slot, while "false", "ne" and "not" require it to be
	 * outside. Every test adds one boolean to res, and the method returns true only if all of them
	 * are true.
	 */
	private boolean matchesTimeSlots(HashMap hMap)
	{
		boolean ret = false;
		
		ArrayList res = new ArrayList();
		
		
		Calendar cal = Calendar.getInstance();
    	int day = cal.get(Calendar.DAY_OF_WEEK);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	int min = cal.get(Calendar.MINUTE);
    	int sec = cal.get(Calendar.SECOND);
    			
		if(hMap != null && hMap.size() > 0)
		{
			Set<String> tSlots = hMap.keySet();
			
			if(tSlots != null && tSlots.size() > 0)
			{
				Iterator<String> it = tSlots.iterator();
				
				while(it.hasNext())
				{
					String timeSlot = it.next();
					
					// A slot name not listed below leaves both ends at -1, so its inside test
					// fails for every hour from 0 to 23.
					int slotStart = -1;
					int slotEnd = -1;
					
					if(timeSlot.equalsIgnoreCase("morning"))
					{
						slotStart = 6;
						slotEnd = 11;
					}
					else if(timeSlot.equalsIgnoreCase("noon"))
					{
						slotStart = 11;
						slotEnd = 16;
					}
					else if(timeSlot.equalsIgnoreCase("evening"))
					{
						slotStart = 16;
						slotEnd = 21;
					}
					else if(timeSlot.equalsIgnoreCase("night"))
					{
						slotStart = 21;
						slotEnd = 24;
					}
					else if(timeSlot.equalsIgnoreCase("pastmidnight"))
					{
						slotStart = 0;
						slotEnd = 6;
					}
					else if(timeSlot.equalsIgnoreCase("custom"))
					{
						// Custom slots look like "<start>-<end> AM|PM".
						HashMap operators = (HashMap)hMap.get(timeSlot);
						// Each operator's value is parsed as the custom slot and overwrites the
						// previous one, so with several operators the last one in iteration order
						// sets the hours used by every test below. Text without a space, such as
						// "9-11PM", splits into one part and leaves the slot at -1.
						if(operators != null && operators.keySet() != null && operators.keySet().size() > 0)
						{
							Set<String> operatorKeys  = operators.keySet();
							Iterator operatorIt = operatorKeys.iterator();
							while(operatorIt.hasNext())
							{
								String operator = (String)operatorIt.next();
								try
								{
									String slotText = (String)operators.get(operator);
									if(slotText != null && slotText.length() > 0)
									{
										
										String[] slotParts = slotText.split(" ");
										if(slotParts != null && slotParts.length >= 2)
										{
										  String hourRange = slotParts[0];
										  if(hourRange != null && hourRange.length() > 0)
										  {
											  String[] hours = hourRange.split("-");
											  if(hours != null && hours.length >= 2)
											  {
												slotStart = Integer.parseInt(hours[0]);
												slotEnd = Integer.parseInt(hours[1]);
											  }
											  
											  String amPm = slotParts[1];
											  if(amPm.equalsIgnoreCase("PM"))
											  {
												 // PM adds 12 to both ends, so "9-11 PM" gives 21 to
												 // 23, but a start of 12 is noon, so "12-1 PM" gives
												 // 12 to 13. For AM only a start of 12 changes, to 0,
												 // so "12-3 AM" gives 0 to 3.
												 if(slotStart != 12)
												 {
													 slotStart += 12;
												 }
												 slotEnd += 12;
											  }
											  else
											  {
												  if(slotStart == 12)
												  {
													  slotStart = 0;
												  }
											  }
											  
										  }
										}
									}
								}
								catch(Exception e){}
								
								
							}
						}
					}
					
					HashMap operators = (HashMap)hMap.get(timeSlot);
					if(operators != null && operators.keySet() != null && operators.keySet().size() > 0)
					{
						Set<String> operatorKeys  = operators.keySet();
						Iterator operatorIt = operatorKeys.iterator();
						while(operatorIt.hasNext())
						{
							String op = (String)operatorIt.next();
							
							
							if(op.equalsIgnoreCase("true") || op.equalsIgnoreCase("eq"))
							{
								// The start hour counts from its first minute, but the end hour
								// only at minute 0; seconds never matter, because 0 to 59 always
								// satisfies those bounds. E.g. for "morning" (6 to 11), 06:00 and
								// 11:00 are inside and 11:01 is outside.
								if(hour >= slotStart && min >= 0 && sec >= 0 && hour <= slotEnd && ( hour != slotEnd || (hour == slotEnd && min <= 0)) && sec <= 59)
								{
									res.add(new Boolean(true));
								}
								else
								{
									res.add(new Boolean(false));
								}
							}
							else if(op.equalsIgnoreCase("false") || op.equalsIgnoreCase("ne") )
							{
								// Outside means before the start hour, the start hour at minute 0,
								// after the end hour, or the end hour from minute 1 on. E.g. for
								// "night" (21 to 24), 20:30 and 21:00 pass and 22:15 fails.
								if( ( hour <= slotStart && (  hour != slotStart || ( hour == slotStart && min <= 0)) && sec <= 59) ||
									( hour >= slotEnd && (hour != slotEnd || min >= 1) && sec >= 0)
								  )
								{
								 res.add(new Boolean(true)); 
								}
								else
								{
									res.add(new Boolean(false));
								}
							}
							else if(op.equalsIgnoreCase("exists") || op.equalsIgnoreCase("regex"))
							{
								if(hour >= slotStart && min >= 0 && sec >= 0 && hour <= slotEnd && ( hour != slotEnd || (hour == slotEnd && min <= 0)) && sec <= 59)
								{
									res.add(new Boolean(true));
								}
								else
								{
									res.add(new Boolean(false));
								}
							}
							else if(op.equalsIgnoreCase("ne") || op.equalsIgnoreCase("not"))
							{
								
								if( ( hour <= slotStart && (  hour != slotStart || ( hour == slotStart && min <= 0)) && sec <= 59) ||
									( hour >= slotEnd && (hour != slotEnd || min >= 1) && sec >= 0)
								  )
								 {
									 res.add(new Boolean(true)); 
								 }
								 else
								 {
									 res.add(new Boolean(false));
								 }	
								
								
							}
						}
					}
					
				}
				
			}
		}
		
		
		// An operator not handled above adds nothing, and with no results at all, e.g. an empty
		// map, the method returns true.
		if(res.size() > 0)
		{
			int rCount = 0;
			Iterator<Boolean> it = res.iterator();
			while(it.hasNext())
			{
				boolean matched = it.next();
				if(matched)
				{
					++rCount;
				}
			}
			if(res.size() == rCount)
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}
	
	
	
	/**
	 * Counts as scheduled when when-rules exist, allWeek or allDay is set, days is non-empty, or
	 * both hours are set.
	 */
	public boolean hasScheduleRule()
	{
		boolean ret = false;
		
		try
		{
		  if(this.whenRules != null && this.whenRules.length() > 0 )
		  {
			ret = true;  
		  }
		  else
		  {
		     if(this.allWeek || this.allDay)
		     {
			  ret = true;
		     }
		     else
		     {
		         if(!this.allWeek && this.days != null && this.days.size() > 0)
		         {
		        	ret = true;
		         }
		         else
		         {
		            if(!this.allDay &&  (this.startHour != -1 && this.endHour != -1 ))
		          	{
		        	  ret = true;
		          	}
		         }
		     }
		  }	
		}
		catch(Exception e){}
		
		
		return ret;
	}
	
	/**
	 * Combines a weekday test, an hour test and the when-rules; the first two use the Calendar
	 * snapshot taken here, while matchesTimeSlots takes its own.
	 */
	public boolean isScheduledNow()
	{
		boolean ret = false;
	
		
	    Calendar cal = Calendar.getInstance();
    	int day = cal.get(Calendar.DAY_OF_WEEK);
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	
    	boolean dayRes = false;
    	
    	// Without a days list every day counts, as with allWeek.
    	if(this.allWeek || this.days == null)
        {
    		dayRes = true;
        }
        else
        {
	           // Stored days are zero-based, Calendar.DAY_OF_WEEK starts at 1.
	           Iterator it = this.days.iterator();
	           while(it.hasNext())
	           {
	        	   // So a stored 0 matches Calendar.SUNDAY (1) and a stored 6 matches
	        	   // Calendar.SATURDAY (7).
	        	   int d = ((Integer)it.next()).intValue();
	        	   d = d + 1;
	        	   if(day == d)
	        	   {
	        		   dayRes = true;
	        		   break;
	        	   }
	           }
        }
	        
	    boolean hourRes = false;
	    	
		if(this.allDay)
	    {
	    	hourRes = true;
	    }
	    else
	    {
	        // Without allDay, the hour test needs both hours set and start <= hour <= end, judged
	        // on whole hours; e.g. 9 to 17 passes at 17:45 and fails at 18:00. With a start later
	        // than the end, such as 22 to 2, no hour passes.
	        if(this.startHour != -1 && hour >= this.startHour)
	        {
	            if(this.endHour != -1 && hour <= this.endHour)
	            {
	            	hourRes = true;
	            }
	        }
	    }	 
	   
		
		boolean whenRes = false;
	    
		// An empty when-array is never stored, since parseJson keeps only non-empty arrays;
		// without when-rules this test passes.
		if(this.whenRules != null && this.whenRules.length() > 0)
		{
		 if(this.whenRules != null && this.whenRules.length() > 0)
		 {
			 HashMap whenParams = toMap(this.whenRules);
			 whenRes = matchesTimeSlots(whenParams);
		 }
		}
		else
		{
			whenRes = true;
		}
			
		// All three must hold; e.g. the right weekday and when-rules still fail if the current
		// hour is outside startHour to endHour and allDay is false.
		if(dayRes && hourRes && whenRes)
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Compares the current location type against the where-rules. Under "custom" the operator
	 * values are the data. "eq" and "ne" compare strings ignoring case. "regex" tests whether
	 * currentLocation contains the integer's digits. "not" reads an int "eq", which is 0 when
	 * absent. Any other key names a location type, and the operator decides the test: "true" means
	 * equal, "false" unequal, "exists" contained in currentLocation, "ne" not contained.
	 */
	private boolean matchesLocationMap(HashMap hMap,String currentLocation)
	{
		boolean ret = false;
		
		ArrayList res = new ArrayList();
		
		
		if(hMap != null && hMap.size() > 0)
		{
			Set<String> locationTypes = hMap.keySet();
			
			if(locationTypes != null && locationTypes.size() > 0)
			{
				Iterator<String> it = locationTypes.iterator();
				
				while(it.hasNext())
				{
					String locationType = it.next();
					
					HashMap operators = (HashMap)hMap.get(locationType);
					if(operators != null && operators.keySet() != null && operators.keySet().size() > 0)
					{
						Set<String> operatorKeys  = operators.keySet();
						Iterator operatorIt = operatorKeys.iterator();
						while(operatorIt.hasNext())
						{
							String operator = (String)operatorIt.next();
																
							if(locationType.equalsIgnoreCase("custom"))
							{
								// The eq and ne values must be strings and the regex value an
								// Integer, because they are cast without a type check.
								if(operator.equalsIgnoreCase("eq"))
								{
									String strVal = (String)operators.get(operator);
									if(strVal.equalsIgnoreCase(currentLocation))
									{
										res.add(new Boolean(true));
									}
									else
									{
										res.add(new Boolean(false));
									}
								}
								else if(operator.equalsIgnoreCase("ne"))
								{
									String strVal = (String)operators.get(operator);
									if(!strVal.equalsIgnoreCase(currentLocation))
									{
										res.add(new Boolean(true));
									}
									else
									{
										res.add(new Boolean(false));
									}
								}
								else if(operator.equalsIgnoreCase("regex"))
								{
									// The value must be a JSON integer here; e.g. 12 matches any
									// currentLocation containing "12".
									Integer intVal = (Integer)operators.get(operator);
									if(currentLocation.contains(intVal + ""))
									{
										res.add(new Boolean(true));
									}
									else
									{
										res.add(new Boolean(false));
									}
								}
								else if(operator.equalsIgnoreCase("not"))
								{
									 // The value must be an object such as {"eq":5}; that example
									 // passes when currentLocation has no "5" in it.
									 JSONObject val = (JSONObject)operators.get(operator);
									 int eqVal = 0;
									 try
									 {
										 eqVal = val.getInt("eq"); 
									 }
									 catch(Exception f){}
									 
									 if(!currentLocation.contains(eqVal + ""))
									 {
										 res.add(new Boolean(true));
									 }
									 else
									 {
										 res.add(new Boolean(false));
									 }	
									
								}
							}
							else
							{  
							    // Here the key itself is the location type compared with
							    // currentLocation, and the operator's value is ignored; e.g.
							    // {"home":{"true":1}} passes only when currentLocation equals
							    // "home" ignoring case.
							    if(operator.equalsIgnoreCase("true"))
							    {
								  if(locationType.equalsIgnoreCase(currentLocation))
								  {
									  res.add(new Boolean(true));
								  }
								  else
								  {
									  res.add(new Boolean(false));
								  }
							    }
							    else if(operator.equalsIgnoreCase("false"))
							    {
								  if(locationType.equalsIgnoreCase(currentLocation))
								  {
									  res.add(new Boolean(false));
								  }
								  else
								  {
									  res.add(new Boolean(true));
								  }
							    }
							    else if(operator.equalsIgnoreCase("exists"))
							    {
								  if(currentLocation.contains(locationType))
								  {
									  res.add(new Boolean(true));
								  }
								  else
								  {
									  res.add(new Boolean(false));
								  }
							    }
							    else if(operator.equalsIgnoreCase("ne"))
							    {
									if(!currentLocation.contains(locationType))
									 {
									  res.add(new Boolean(true));
									 }
									 else
									 {
									  res.add(new Boolean(false));
									 }	
									
							    }								
							 }
							
						}
					}
					
				}
				
			}
		}
		
		
		// As in the other matchers, operators not handled above add no result, and a map with no
		// results counts as a match.
		if(res.size() > 0)
		{
			int rCount = 0;
			Iterator<Boolean> it = res.iterator();
			while(it.hasNext())
			{
				boolean matched = it.next();
				if(matched)
				{
					++rCount;
				}
			}
			if(res.size() == rCount)
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * True only for a non-empty where-array, which is exactly when matches counts the location
	 * group.
	 */
	public boolean hasLocationRules()
	{
		boolean ret = false;
		
		if(this.whereRules != null && this.whereRules.length() > 0 )
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * When where-rules exist, they are tested against the string form of data.getLocationType(),
	 * so data and its location type must be non-null then; without where-rules the test passes.
	 */
	public boolean matchesLocation(ContextData data)
	{
		boolean ret = false;
		
		if(this.whereRules != null && this.whereRules.length() > 0 )
	    {
	      if(this.whereRules != null && this.whereRules.length() > 0)
	      {
	    	 HashMap localeTypesObj = toMap(this.whereRules);
		     ret = matchesLocationMap(localeTypesObj,data.getLocationType().toString());
	      }
	    }
		else
	    {
	      ret = true;	
	    }
		return ret;
	}
	
	
	
	/**
	 * "true" requires the key to equal currentEvent and "false" requires it to differ, both ignoring
	 * case. "exists" requires currentEvent to contain the key and "ne" requires it not to, both
	 * case-sensitive.
	 */
	private boolean matchesEventMap(HashMap hMap,String currentEvent)
	{
		boolean ret = false;
		
		ArrayList res = new ArrayList();
		
		if(hMap != null && hMap.size() > 0)
		{
			Set<String> events = hMap.keySet();
			
			if(events != null && events.size() > 0)
			{
				Iterator<String> it = events.iterator();
				
				while(it.hasNext())
				{
					String event = it.next();
					
					HashMap operators = (HashMap)hMap.get(event);
					if(operators != null && operators.keySet() != null && operators.keySet().size() > 0)
					{
						Set<String> operatorKeys  = operators.keySet();
						Iterator operatorIt = operatorKeys.iterator();
						while(operatorIt.hasNext())
						{
							String operator = (String)operatorIt.next();
																
							  if(operator.equalsIgnoreCase("true"))
							  {
							     if(event.equalsIgnoreCase(currentEvent))
							     {
							       res.add(new Boolean(true));
							     }
							     else
							     {
							    	 res.add(new Boolean(false));
							     }
							  }
							  else if(operator.equalsIgnoreCase("false"))
							  {
														  
								if(!event.equalsIgnoreCase(currentEvent))
								{
								 res.add(new Boolean(true));
								}
								else
								{
								 res.add(new Boolean(false));
								}	
								
							  }
							  else if(operator.equalsIgnoreCase("exists"))
							  {
							     // E.g. key "purchase" with "exists" passes for an event
							     // "purchase_done" and fails for "Purchase_done", since contains
							     // is case-sensitive.
							     if(currentEvent.contains(event))
							     {
							       res.add(new Boolean(true));
							     }
							     else
							     {
							    	 res.add(new Boolean(false));
							     }
							  }
					    	  else if(operator.equalsIgnoreCase("ne"))
							  {
									if(!currentEvent.contains(event))
									  {
									   res.add(new Boolean(true));
									  }
									  else
									  {
									   res.add(new Boolean(false));
									  }	
										
							  }								
							
						}
					}
					
				}
				
			}
		}
		
		
		if(res.size() > 0)
		{
			int rCount = 0;
			Iterator<Boolean> it = res.iterator();
			while(it.hasNext())
			{
				boolean matched = it.next();
				if(matched)
				{
					++rCount;
				}
			}
			if(res.size() == rCount)
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * True only for a non-empty what-array, which is exactly when matches counts the event group.
	 */
	public boolean hasEventRules()
	{
		boolean ret = false;
		
		if(this.whatRules != null && this.whatRules.length() > 0)
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * When what-rules exist, they are tested against data.getEventData(), which must be non-null
	 * for "exists" and "ne" because contains is called on it; without what-rules the test passes.
	 */
	public boolean matchesEvent(ContextData data)
	{
		boolean ret = false;
		
		if(this.whatRules != null && this.whatRules.length() > 0 )
	    {
	      if(this.whatRules != null && this.whatRules.length() > 0)
	      {
	    	 HashMap eventTypesObj = toMap(this.whatRules);
		     ret = matchesEventMap(eventTypesObj,data.getEventData());
	      }
	    }
		else
	    {
	      ret = true;	
	    }
		
		
		return ret;
	}
	
	// Resolves the user's value for the condition's key and compares it with expected using the
	// operator.
	private boolean matchesCondition(ContextData data, String condition, String operator,String expected)
	{
		// Value sources are applied in order, and a later source overrides an earlier one. First
		// comes a fixed "True" for atrisk and the gender for g. Next is a device metric with the
		// same key, ignoring case, then a matching interest. Last are the variables "_"+condition,
		// preferred over "_custom_"+condition. With no source the value stays "".
		boolean ret = false;
		
		String value = "";
		
		if(condition.equalsIgnoreCase("atrisk"))
		{
			value = "True";
		}
		
		if(condition.equalsIgnoreCase("g"))
		{
			String gender = data.getGenderSType();
			if(gender != null && gender.length() > 0)
			{
			 value = gender;	
			}
		}
		
		
    	JSONObject deviceMetricsData = data.getDeviceMetricsData();
    	if(deviceMetricsData != null && deviceMetricsData.length() > 0)
    	{
    	  Iterator keys = deviceMetricsData.keys();
		  if(keys != null && keys.hasNext())
		  {
			  
			   while(keys.hasNext())
			   {
				  String key = (String)keys.next();
				  if(key.equalsIgnoreCase(condition))
			  	  {
					  try
					  {
						  // The first metric key equal to condition, ignoring case, ends the
						  // search; a non-string metric value makes the cast throw, which is
						  // caught, so the earlier value is kept.
						  value = (String)deviceMetricsData.get(key);
					  }
					  catch(Exception e){}
					  break;
			  	  }
			   }
		  }
    	}	
		
    	
    	if(condition.equalsIgnoreCase("interests"))
    	{
    		JSONArray interests = data.getUserInterestData();
		    if(interests != null && interests.length() > 0)
		    {
			  for(int i = 0; i < interests.length(); i++)
			  {
				  String interest = "";
				  try
				  {
					interest = interests.getString(i);  
				  }
				  catch(Exception e){}
				  
				  // The first interest that equals expected ignoring case, or contains it
				  // case-sensitively, becomes the value.
				  if(interest.equalsIgnoreCase(expected) || interest.contains(expected))
				  {
					  value = interest;
					  break;
				  }
				  
			  }
			  

		    }
    	}
		    
		HashMap variablesData = data.getVariablesData();
		if(variablesData != null && variablesData.keySet() != null && variablesData.keySet().size() > 0)
		{
			// Both lookups are case-sensitive, unlike the device-metric lookup; e.g. condition
			// "age" reads "_age" and falls back to "_custom_age" only when "_age" is absent.
			boolean hasKey = variablesData.containsKey("_" + condition);  
			boolean hasCustomKey = variablesData.containsKey("_custom_" + condition);
			
			if(hasKey || hasCustomKey)
			{
			  if(hasKey)
			  {
				value = (String)variablesData.get("_" + condition);  
			  }
			  else if(hasCustomKey)
			  {
				value = (String)variablesData.get("_custom_" + condition);  
			  }
				
			}
		}
		    
	    // E.g. for condition "atrisk" with no later source, value is "True", so "eq" with expected
	    // "true" passes. An operator not listed here leaves the result false.
	    if(operator.equalsIgnoreCase("eq"))
	    {
	    		if(expected.equalsIgnoreCase(value))
			    {
	    			ret = true;
			    }
				else
				{
					ret = false;
				}
	    }
	    else if(operator.equalsIgnoreCase("ne"))
	    {
	    		if(!expected.equalsIgnoreCase(value))
			    {
	    			ret = true;
			    }
				else
				{
					ret = false;
				}
	    }
	    else if(operator.equalsIgnoreCase("regex"))
	    {
	    		// regex is a plain substring test, e.g. value "en-US" passes expected "US"; an
	    		// empty expected makes regex pass and not fail for every value, since any string
	    		// contains "".
	    		if(value.contains(expected))
			    {
	    			ret = true;
			    }
				else
				{
					ret = false;
				}
	    }
	    else if(operator.equalsIgnoreCase("not"))
	    {
	    		if(!value.contains(expected))
			    {
	    			ret = true;
			    }
				else
				{
					ret = false;
				}
	    }
		    
		
		return ret;
	}
	
	
	/**
	 * For each condition and operator, works out the expected string and asks matchesCondition;
	 * all answers must be true, and a map with no answers matches.
	 */
	private boolean matchesAudienceMap(HashMap hMap, ContextData data)
	{
		boolean ret = false;
		
		ArrayList res = new ArrayList();
		
		
		if(hMap != null && hMap.size() > 0)
		{
			Set<String> audiences = hMap.keySet();
			
			if(audiences != null && audiences.size() > 0)
			{
				Iterator<String> it = audiences.iterator();
				
				while(it.hasNext())
				{
					String condition = it.next();
					
					HashMap operators = (HashMap)hMap.get(condition);
					if(operators != null && operators.keySet() != null && operators.keySet().size() > 0)
					{
						Set<String> operatorKeys  = operators.keySet();
						Iterator operatorIt = operatorKeys.iterator();
						while(operatorIt.hasNext())
						{
							String operator = (String)operatorIt.next();
																
							String expected = "";
							
							// A nested object supplies its "eq" string, e.g.
							// {"g":{"not":{"eq":"m"}}} gives condition g, operator not, expected
							// "m"; if that "eq" is missing or not a string, the catch leaves
							// expected as "". A direct value must be a string, as it is cast
							// without a check.
							if(operators.get(operator) instanceof JSONObject)
							{
								JSONObject valueObj = (JSONObject)operators.get(operator);
								try
								{
									expected = (String)valueObj.get("eq");
									
								}
								catch(Exception f){}
							}
							else
							{
								 expected = (String)operators.get(operator);
								
							}
							
							boolean condRes = matchesCondition(data,condition,operator,expected);
							res.add(new Boolean(condRes));
							
						}
					}
					
				}
				
			}
		}
		
		
		if(res.size() > 0)
		{
			int rCount = 0;
			Iterator<Boolean> it = res.iterator();
			while(it.hasNext())
			{
				boolean matched = it.next();
				if(matched)
				{
					++rCount;
				}
			}
			if(res.size() == rCount)
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}
	
	// Returns -2 if a key is not a device attribute, 0 if all conditions hold, -1 otherwise.
	private int getAudienceStatus(HashMap hMap, ContextData data)
	{
		int ret = -2;
		
		ArrayList res = new ArrayList();
		
		
		if(hMap != null && hMap.size() > 0)
		{
			Set<String> audiences = hMap.keySet();
			
			if(audiences != null && audiences.size() > 0)
			{
				Iterator<String> it = audiences.iterator();
				
				while(it.hasNext())
				{
					String condition = it.next();
					
					// Reaching a condition outside this list returns -2 at once and discards the
					// results already gathered for earlier keys.
					if(!condition.equalsIgnoreCase("did") &&
					   !condition.equalsIgnoreCase("d") &&
					   !condition.equalsIgnoreCase("c") &&
					   !condition.equalsIgnoreCase("cc") &&
				       !condition.equalsIgnoreCase("p") &&
					   !condition.equalsIgnoreCase("pv") &&
					   !condition.equalsIgnoreCase("r") &&
					   !condition.equalsIgnoreCase("l") &&
					   !condition.equalsIgnoreCase("tz") &&
					   !condition.equalsIgnoreCase("av") &&
					   !condition.equalsIgnoreCase("ap") &&
					   !condition.equalsIgnoreCase("ac")
				      )
					{
					   return -2;	
					}
					
					HashMap operators = (HashMap)hMap.get(condition);
					if(operators != null && operators.keySet() != null && operators.keySet().size() > 0)
					{
						Set<String> operatorKeys  = operators.keySet();
						Iterator operatorIt = operatorKeys.iterator();
						while(operatorIt.hasNext())
						{
							String operator = (String)operatorIt.next();
																
							String expected = "";
							
							// Expected is derived exactly as in matchesAudienceMap.
							if(operators.get(operator) instanceof JSONObject)
							{
								JSONObject valueObj = (JSONObject)operators.get(operator);
								try
								{
									expected = (String)valueObj.get("eq");
									
								}
								catch(Exception f){}
							}
							else
							{
								 expected = (String)operators.get(operator);
								
							}
							
							boolean condRes = matchesCondition(data,condition,operator,expected);
							res.add(new Boolean(condRes));
							
						}
					}
					
				}
				
			}
		}
		
		
		if(res.size() > 0)
		{
			int rCount = 0;
			Iterator<Boolean> it = res.iterator();
			while(it.hasNext())
			{
				boolean matched = it.next();
				if(matched)
				{
					++rCount;
				}
			}
			if(res.size() == rCount)
			{
				// Here ret is an internal flag: 1 when every condition held or none produced a
				// result, 0 when any failed.
				ret = 1;
			}
			else
			{
				ret = 0;
			}
		}
		else
		{
			ret = 1;
		}
		
		// The flag is mapped to the returned codes: e.g. two conditions with one failing give flag
		// 0 and return -1, while both holding give flag 1 and return 0.
		if(ret != 0)
		{
			return 0;
		}
		
		return -1;
	}
	
	
	
	/**
	 * True only for a non-empty who-array, which is exactly when matches counts the audience
	 * group.
	 */
	public boolean hasAudienceRules()
	{
		boolean ret = false;
		
		if(this.whoRules != null && this.whoRules.length() > 0 )
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Without who-rules the audience test passes; with them, toMap and matchesAudienceMap decide.
	 */
	public boolean matchesAudienceRules(ContextData data)
	{
		boolean ret = false;
		
		if(this.whoRules != null && this.whoRules.length() > 0 )
	    {
	      if(this.whoRules != null && this.whoRules.length() > 0)
	      {
	    	 HashMap audienceRules = toMap(this.whoRules);
	    	 ret = matchesAudienceMap(audienceRules,data);
	      }
	    }
		else
	    {
	      ret = true;	
	    }
		
		return ret;
	}
	
	/**
	 * With no who-rules the result is 0, the same code returned when every condition holds.
	 */
	public int getTargetingResult(ContextData data)
	{
		int ret = 0;
		
		if(this.whoRules != null && this.whoRules.length() > 0 )
	    {
	      if(this.whoRules != null && this.whoRules.length() > 0)
	      {
	    	 HashMap audienceRules = toMap(this.whoRules);
	    	 ret = getAudienceStatus(audienceRules,data);
	      }
	    }
		else
	    {
	      ret = 0;	
	    }
		
		return ret;
	}
	
	// True when the current time lies outside the rule's start/end window.
	public boolean isExpired()
	{
		boolean ret = false;
		
		// The test is "now after end or before start". It applies only when both are positive.
		// E.g. start 1000, end 2000 is expired at 2001 and at 999, but not at 1500.
	    if(this.endTime > 0 && this.startTime > 0 )
	    {
	    	if(System.currentTimeMillis() > this.endTime || System.currentTimeMillis() < this.startTime)
	    	{
	    		ret = true;
	    	}
	    }
	    
	    return ret;
	}
	
	// Returns the package name of the app in the foreground, or an empty string when it can't be
	// read.
	private String getForegroundAppPackage(final Context context)
	{
		String packageName = "";
		
		try 
		{
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for at most one running task and takes its top activity as the foreground app;
			// an empty list makes get(0) throw, and this or any other failure yields "".
			RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
			packageName = foregroundTaskInfo.topActivity.getPackageName();
			
		} 
		catch (Exception e) 
		{
		  packageName = "";
		}
		
	    return packageName;
	}
	
	
	
	// Checks the date window, the foreground app, the show count limit and the past usage range.
	public boolean canShow(String aType, Context context,int totalCount, JSONObject pastData)
	{
	    // The date window is checked only when startTime is positive; showing then needs startTime
	    // <= now <= endTime.
	    if(this.startTime > 0 )
	    {
	    	if(System.currentTimeMillis() < this.startTime || System.currentTimeMillis() > this.endTime)
	    	{
	    		return false;	
	    	}
	    }
	      
		String foregroundPackage = getForegroundAppPackage(context);
		
		// For IN-APP and RATING only, a readable foreground package that differs from this app's
		// package, ignoring case, blocks showing; an unreadable one ("") lets the check pass.
		if(aType.equalsIgnoreCase("IN-APP") || 
		   aType.equalsIgnoreCase("RATING")
		  )
	    {
		 if(foregroundPackage != null && foregroundPackage.length() > 0)
		 {
			 if(!foregroundPackage.equalsIgnoreCase(context.getPackageName()))
			 {
				 return false;
			 }
		 }
	    }
				
		
		  // Any showMode other than "always" is read as a limit: e.g. "3" blocks once totalCount
		  // reaches 3, while "" or non-numeric text parses to 0 and sets no limit.
		  if(!this.showMode.equalsIgnoreCase("always"))
		  {
		    int showLimit = 0;
		  
		    try
		    {
		      showLimit = Integer.parseInt(this.showMode);
		    }
		    catch(Exception e){}
		    
		    if(showLimit > 0)
		    {
		      if(totalCount >= showLimit)
		      {
		    	 return false; 
		      }
		    }
		  }
		    
			    
		    if(this.rangeStatus != null && this.rangeStatus.length() > 0 && 
		       this.rangeValue != null && this.rangeValue.length() > 0 &&	
		       this.pastDays != null && this.pastDays.length() > 0
		      )
		    {
		        int rangeLimit = 0;
		        int pastDayCount = -1;
		        
		        try
			    {
			      rangeLimit = Integer.parseInt(this.rangeValue);
			      pastDayCount = Integer.parseInt(this.pastDays);
			    }
			    catch(Exception e){}
		      
			    // A rangeLimit of 0 or a pastDayCount of -1 skips the usage check; a parse failure
			    // ends here too, because rangeValue is read first and pastDays stays -1 when it
			    // fails or is never reached.
			    if(rangeLimit != 0 && pastDayCount != -1)
			    {
			      // With no past data, the usage check is skipped, so neither "lt" nor "gt" blocks
			      // the rule.
			      if(pastData != null && pastData.keys() != null && pastData.keys().hasNext())
			      {
			    	  // pastDays of 0 means every recorded day counts.
			    	  boolean allDays = false;
			    	  
			    	  if(pastDayCount == 0)
			    	  {
			    	     allDays = true;  
			    	  }
			    	  
			    	  int useDateRange = 0;
			    	  Date rStartDate = null;
			    	  Date rEndDate = null;

			    	  if(!allDays)
			    	  {
			    		  Calendar cal = Calendar.getInstance();
			    		  cal.setTime(new Date());
			    		  cal.set(Calendar.HOUR_OF_DAY, 0);
			    		  cal.set(Calendar.MINUTE, 0);
			    		  cal.set(Calendar.SECOND, 0);
			    		  cal.set(Calendar.MILLISECOND, 0);
			    		  
			    		  // rEndDate is local midnight at the start of today, so only a key equal
			    		  // to that exact millisecond counts as today.
			    		  rEndDate = cal.getTime();
			    		  
			    		  // Moves back pastDays-1 days: with pastDays 7 the window is today plus
			    		  // the six days before; with 1 the start equals the end, useDateRange
			    		  // stays 0 and only today's key counts.
			    		  cal.add(Calendar.DATE, -1*(pastDayCount-1));

			    		  rStartDate = cal.getTime();
			    		  
			    		  if(rStartDate.getTime() != rEndDate.getTime())
			    		  {
			    			 useDateRange = 1;
			    		  }
			    	  }
			          
			    	    // Keys of pastData are day timestamps, values are usage counts.
			    	    int usageCount = 0;
			            Iterator dayKeys = pastData.keys();
			            while(dayKeys.hasNext())
			            {
				          // Every key must parse as a long, since a NumberFormatException here is
				          // not caught; values are read with getInt, and one that can't be read as
				          // an int adds nothing.
				          long ucDate = Long.parseLong((String)dayKeys.next());
			              boolean useDate = false;
				            	
			              if(allDays)
			              {
			                  useDate = true;
				          }
			              else
			              {
			            	  if(ucDate == rEndDate.getTime())
			            	  {
			            		  useDate = true;
			            	  }
			            	  else if(useDateRange == 1)
			            	  {
			            		  // Inside a range, any key at or after the start midnight counts,
			            		  // including keys later than today.
			            		  if(ucDate >= rStartDate.getTime())
			            		  {
			            		     useDate = true;
			            		  }
			            	  }
			            	   
			              }
			            	
			            	
			              if(useDate)
			              {
			                 try
			                 {
			            	   usageCount = usageCount + pastData.getInt(ucDate + "");
			                 }
			                 catch(Exception f){}
			            	 
			              }
			            }
			            // "lt" allows showing only while usage is below the limit and "gt" only
			            // while it is above; e.g. with limit 5, a total of 5 blocks both. Any
			            // other rangeStatus blocks nothing.
			            if(this.rangeStatus.equalsIgnoreCase("lt"))
			            {
			              if(usageCount >= rangeLimit )
					      {
						     return false;
					      }
			            }
			            else if(this.rangeStatus.equalsIgnoreCase("gt"))
			            {
			            	if(usageCount <= rangeLimit )
						    {
							  return false;
						    }
			            } 
			      }
			    }
		    }
		
		return true;
	}
	
	
	
}

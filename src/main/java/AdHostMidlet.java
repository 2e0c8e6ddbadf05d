/*
 * Runs the game MIDlet behind start and end ad screens driven by VservManager. On the first
 * startApp call it passes a configuration table to a new VservManager and calls showAtStart. Later
 * startApp calls, once VservManager.startMainApp is true, put the single PenguinCanvas on screen
 * instead. showEndAd stops the game's music and then calls showAtEnd, at most once. Static fields
 * hold the running instance, the canvas and the guard flags, so constructorMainApp must set
 * instance before startMainApp or showEndAd runs.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AdHostMidlet extends MIDlet
{
	public static AdHostMidlet instance;
	
	public static PenguinCanvas mainCanvas = null;
	
	static Hashtable configHashTable;
	
	static MIDlet vservMidlet;
	
	/**
	 * Each flag is set before its ad manager is created and is never cleared here, so each ad
	 * sequence starts at most once per run.
	 */
	static boolean isStartInstanceRunning, isEndInstanceRunning;
	
	public void startMainApp() 
	{
		if(mainCanvas == null)
		{
			mainCanvas = new PenguinCanvas();
			// A missing or unreadable title image is ignored and titleImage stays unset; the
			// canvas is still shown.
			try
			{
				PenguinCanvas.titleImage = Image.createImage("/l.png");
			}
			catch(Throwable e)
			{
				
			}
		}
		Display.getDisplay(instance).setCurrent(mainCanvas);
	}
	
	public void pauseApp() 
	{
		// Until VservManager.startMainApp is true the game is not running, so there is nothing to
		// pause.
		if(!VservManager.startMainApp)
		{
			return;
		}
		pauseMainApp();
	}
	
	public void pauseMainApp()
	{
		
	}
	
	public void destroyApp(boolean unconditional) 
	{
		if(mainCanvas != null)
		{
			mainCanvas.stopMusic();
		}
	}
	
	// Shuts the game down and shows the end ad, only once
	public static void showEndAd()						
	{
		// Music stops on every call, even a repeated call that then returns at the guard below.
		instance.destroyApp(true);
		
		vservMidlet = instance;
		if(isEndInstanceRunning)
		{
			return;
		}
		
		isEndInstanceRunning = true;
		
		configHashTable = new Hashtable();															
		configHashTable.put("staticAdOnlyOnFailure", "false");						
		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");					
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");		
		configHashTable.put("staticAdPosition", "0");									
		configHashTable.put("showAds", "true");
		
		VservManager vservManager = new VservManager(vservMidlet, configHashTable);
		
		vservManager.showAtEnd();
	}
	
	public void constructorMainApp()
	{
		instance = this;
	}
	
	protected void startApp()											
	{
		// once VservManager allows it, start the main application directly
		if(VservManager.startMainApp)
		{
			startMainApp();
			return ;
		}
		
		if(isStartInstanceRunning)
		{
			return;
		}
		
		isStartInstanceRunning = true;
		
		configHashTable = new Hashtable();
		
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");					
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");		
		configHashTable.put("showAds", "true");
		
		VservManager vservManager = new VservManager(this, configHashTable);
		
		vservManager.showAtStart();
	}
}

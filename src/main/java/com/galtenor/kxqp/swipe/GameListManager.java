/*
 * Loads a list of entries from an XML file whose glist elements carry attributes, turns each
 * element into a CacheEntry, orders the list and can write it back to the same file. readGameList
 * keeps only entries whose glib package has a launch intent, while parseGameList keeps all of
 * them; both drop later elements that repeat a glib value. moveChatAppsFirst and
 * loadSortedGameList put entries matching CHAT_PACKAGES first, in array order, and sort the rest
 * with GameInfoComparator. saveGameList builds on loadSortedGameList and replaces the file through
 * a temporary copy. A separate static set, filled by collectResolvedPackages and emptied by
 * release under a reference count, backs isWhitelisted.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameListManager {    
    /**
     * Log tag for the read and parse errors logged below.
     */
    public static String TAG="AddGameData";
    /**
     * Package names gathered by collectResolvedPackages, used as a set: every stored value is true
     * and isWhitelisted only checks for presence. Being static, it is shared by all callers.
     */
    private static Map<String,Boolean> resolvedPackages = new HashMap<String, Boolean>();
    /**
     * Number of collectResolvedPackages calls not yet matched by release; the set above is emptied
     * when it reaches 0.
     */
    private static int refCount = 0;

    /**
     * Returns the bitmap a BitmapDrawable already holds, otherwise renders the drawable into a new
     * ARGB_8888 bitmap at its intrinsic size, and returns null for a null drawable. For example a
     * drawable with intrinsic size 48 by 32 yields a 48 by 32 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {  
        Bitmap bitmap = null;  
        if(drawable != null){
            if(drawable instanceof BitmapDrawable){  
                BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;  
                return bitmapDrawable.getBitmap();  
            }  

            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            // Negative intrinsic sizes (-1, for example for a color drawable) give null. A 0 size
            // gives null too, as createBitmap takes only positive sizes.
            if(width > 0 && height > 0)
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            else
                return null;
            Canvas canvas = new Canvas(bitmap);  

            // Bounds must be set before draw, as a drawable paints inside its bounds; matching
            // them to the canvas fills the whole bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());  
            drawable.draw(canvas);  
        }    
        return bitmap;  
    }

    /**
     * Returns an empty list when the file is missing or holds only whitespace. Otherwise it
     * returns one CacheEntry per glist element whose glib package resolves to a launch intent, in
     * file order, keeping only the first element for each glib value.
     */
    public static ArrayList<CacheEntry> readGameList(Context ctx, String path)
    {
        long t = System.currentTimeMillis();
        File f = new File(path);
        ArrayList<CacheEntry> glist = new ArrayList<CacheEntry>();
        Map<String,Boolean> names = new HashMap<String, Boolean>();

        if(f.exists())
        {
            StringBuilder sb = new StringBuilder("");            
            try
            {
                // readLine drops line breaks, so the joined text has no newlines; the attributes,
                // the only data used, are unaffected.
                InputStreamReader reader = new InputStreamReader(new FileInputStream(f),"UTF-8"); 
                BufferedReader br = new BufferedReader(reader); 
                String line = ""; 
                while((line=br.readLine())!=null)
                {  
                    sb.append(line);  
                } 
                reader.close();
            }
            catch(Exception e)
            {
                Log.d(TAG,"e="+e);
            }

            String xml = sb.toString();
            PackageManager pm = ctx.getPackageManager();
            if(xml!=null && !(xml.trim().equals("")))
            {
                try
                {
                    // The text is turned back into bytes so the pull parser can read it as a
                    // stream with UTF-8 declared.
                    ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(xml.getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    try 
                    {
                        parser.setInput(tInputStringStream, "UTF-8");
                        int eventType = parser.getEventType();
                        // Walks the events one by one. Only START_TAG events named glist, matched
                        // without regard to case, produce entries; every other tag or event is
                        // passed over.
                        while (eventType != XmlPullParser.END_DOCUMENT) 
                        {
                            // Reset for each event so a value never carries over from a previous
                            // element; a missing or non-numeric attribute leaves 0.
                            int version = 0;
                            int flag = 0;
                            switch (eventType)
                            {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if(parser.getName().equalsIgnoreCase("glist"))
                                {                                   
                                    String strVersion = parser.getAttributeValue(null, "gver");
                                    String gVersionName = parser.getAttributeValue(null, "gvname");
                                    String gName = parser.getAttributeValue(null, "gname");
                                    String lib =  parser.getAttributeValue(null, "glib");
                                    String downloadPath =  parser.getAttributeValue(null, "savepath");
                                    String packageName =  parser.getAttributeValue(null, "ppath");
                                    String strFlag = parser.getAttributeValue(null, "flag");
                                    
                                    long t2 = System.currentTimeMillis();
                                    try
                                    {
                                        // Only keep entries that can still be launched
                                        Intent it = pm.getLaunchIntentForPackage(lib);
                                        // Here break leaves the switch, not the while loop, so an
                                        // element whose package has no launch intent is skipped
                                        // and parsing goes on with the next event.
                                        if (it == null) 
                                            break;
                                        try
                                        {
                                            // version is parsed before flag, so gver="12" with
                                            // flag="x" gives version 12 and flag 0. A bad gver
                                            // leaves both at 0, because flag is never reached.
                                            version = Integer.parseInt(strVersion);
                                            flag = Integer.parseInt(strFlag); 
                                        }catch(Exception e){}
                                            
                                    } catch (Exception e) 
                                    {
                                        e.printStackTrace();
                                        // A failing package lookup skips this element the same way
                                        // as a missing launch intent.
                                        break;
                                    }   
                                    
                                    // names records each glib value already added, so of two
                                    // elements with the same glib only the first is kept.
                                    if(!names.containsKey(lib))
                                    {
                                        glist.add(new CacheEntry(lib,gName,version,gVersionName,packageName,flag));
                                        names.put(lib, true);
                                    }
                                    
                                }
                                break;
                            case XmlPullParser.END_DOCUMENT:
                                break;
                            }

                            eventType = parser.next();
                        }
                        tInputStringStream.close();
                    }catch (XmlPullParserException e) {
                        // A parse error ends the loop, but the entries gathered so far are still
                        // returned.
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }catch(Exception e)
                {
                    Log.d(TAG,"parseAppDetails e"+e);
                    e.printStackTrace();            
                }
            }
        }
        
        return glist;
    }

    /**
     * Package names whose matching entries are placed at the head of the list; their order here
     * sets their order there.
     */
    public static final String[] CHAT_PACKAGES = new String[]{
        "com.whatsapp",
        "com.facebook.katana",
        "com.supercell.clashofclans",
        "com.facebook.orca",
        "com.tencent.mm",
        "com.bbm",
        "jp.naver.line.android",
        "com.instagram.android",
        "kik.android",
        "com.facebook.lite",
        "com.supercell.clashroyale",
        "com.snapchat.android",
        "com.viber.voip",
        "com.zing.zalo",
        "com.cmcm.whatscall",
        "com.bsb.hike",
        "com.gbwhatsapp",
        "org.telegram.messenger",
        "com.nianticlabs.pokemongo",
        "com.tencent.mobileqq",
        "com.ifreetalk.ftalk",
        "com.immomo.momo",
        "com.taobao.taobao",
        "com.eg.android.AlipayGphone",
        "com.tencent.qqlite",
        "com.tencen2.mm",
        "com.sina.weibo",
        "com.tencent.karaoke",
        "com.keramidas.TitaniumBackup",
        "com.tencen3.mm",
        "com.taobao.fleamarket",
        "com.jiabin.xiaozhu",
        "com.soft.blued",
        "com.netease.dhxy",
        "com.gbits.atm.leiting",
        "com.tencent.Mtown",
        "com.tencent.minihd.qq"
    };
    
    /**
     * Reorders glist in place and returns the same list. Entries whose packageName equals a
     * CHAT_PACKAGES name come first, in array order, and the others follow sorted by
     * GameInfoComparator. For example, with entries for CHAT_PACKAGES[12], a package not in the
     * array, and CHAT_PACKAGES[0], in that order, the result is the [0] entry, the [12] entry,
     * then the other.
     */
    public static ArrayList<CacheEntry> moveChatAppsFirst(Context ctx, ArrayList<CacheEntry> glist)
    {      
        long t = System.currentTimeMillis();
        ArrayList<CacheEntry> installedChatApps = new ArrayList<CacheEntry>();
        for(int i=0;i<CHAT_PACKAGES.length;i++)
        {
            String chatPackageName = CHAT_PACKAGES[i];
            for(int j=0;j<glist.size();j++)
            {
                // break stops at the first matching entry, so each chat package contributes at
                // most one entry to the head.
                if(chatPackageName.equals(glist.get(j).packageName))
                {
                    installedChatApps.add(glist.get(j));
                    break;
                }
            }
        }

        // Chat entries are taken out before sorting so the comparator orders only the rest, then
        // put back at index 0 as one block.
        glist.removeAll(installedChatApps);
        Collections.sort(glist,new GameInfoComparator());
        glist.addAll(0, installedChatApps);  

        for(int i=0;i<glist.size();i++)
        {
            CacheEntry ci = glist.get(i);
        }           
        return glist; 
    }
    
    /**
     * Ends one collectResolvedPackages use. The count is clamped at 0, so extra calls leave it at
     * 0, and the set is emptied only when the last use ends. After two collects, the first release
     * keeps the set and the second clears it.
     */
    public static void release()
    {
        refCount--;
        refCount = (refCount < 0) ? 0 : refCount;
        if(refCount == 0)
        {
            resolvedPackages.clear();
        }
    }
    
    /**
     * Adds to the shared set the packages of activities that handle SMS viewing, wireless settings
     * and dialing. The set is cleared only when no earlier call is still counted, so overlapping
     * calls add to one set; each call is meant to be paired with release.
     */
    public static void collectResolvedPackages(Context ctx)
    {        
        if(refCount == 0)
        {
            resolvedPackages.clear();
        }
        // The count goes up before the queries, so this call is counted even if a query throws.
        refCount++;
        
        try
        {
            // An exception from any query below is caught and ignored, leaving whatever packages
            // were added before it.
            PackageManager pm = ctx.getPackageManager();
            
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            
            // Add SMS Apps
            intent = new Intent(Intent.ACTION_VIEW);
            // When no activity handles this type, ACTION_SENDTO without data is queried instead.
            intent.setType("vnd.android-dir/mms-sms");
            list = pm.queryIntentActivities(intent,0);
            if(list == null || list.size() == 0)
            {
                intent = new Intent(Intent.ACTION_SENDTO);
                list = pm.queryIntentActivities(intent,0);
            }
            
            for(int i=0;i<list.size();i++)
            {
                ResolveInfo ri = list.get(i);
                // Only the presence of a key matters, so a package listed twice is stored once.
                if(!resolvedPackages.containsKey(ri.activityInfo.packageName))
                {
                    resolvedPackages.put(ri.activityInfo.packageName, true);
                }   
            }
            
            // Add Wireless Settings
            
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            list = pm.queryIntentActivities(intent,0);
            
            for(int i=0;i<list.size();i++)
            {
                ResolveInfo ri = list.get(i);
                if(!resolvedPackages.containsKey(ri.activityInfo.packageName))
                {
                    resolvedPackages.put(ri.activityInfo.packageName, true);
                }   
            }
            
            // Add Phone App
            
            intent = new Intent(Intent.ACTION_DIAL);
            list = pm.queryIntentActivities(intent,0);
            for(int i=0;i<list.size();i++)
            {
                ResolveInfo ri = list.get(i);
                if(!resolvedPackages.containsKey(ri.activityInfo.packageName))
                {
                    resolvedPackages.put(ri.activityInfo.packageName, true);
                }   
            }
            
        }catch(Exception e)
        {
        }        
    }
    
    /**
     * The result depends on collectResolvedPackages having filled the set. Once release empties
     * it, only null, empty names and the three suffixes match. For example a.b.stk2 gives true and
     * a.b.stk3 gives false.
     */
    public static boolean isWhitelisted(String packageName)
    {
        // True for empty names, collected handler packages and SIM toolkit packages
        return packageName == null || packageName.length() == 0 || 
            resolvedPackages.get(packageName) != null || 
            packageName.endsWith(".stk") || packageName.endsWith(".stk1") || packageName.endsWith(".stk2");
    }
    
    /**
     * Same reading and parsing as readGameList, except that no launch-intent check is made, so
     * entries whose package has no launch intent are kept too. Repeated glib values are still
     * dropped, and the first element is kept.
     */
    public static ArrayList<CacheEntry> parseGameList(Context ctx, String path)
    {
        long t = System.currentTimeMillis();
        File f = new File(path);
        ArrayList<CacheEntry> glist = new ArrayList<CacheEntry>();
        Map<String,Boolean> names = new HashMap<String, Boolean>();

        if(f.exists())
        {
            StringBuilder sb = new StringBuilder("");            
            try
            {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(f),"UTF-8"); 
                BufferedReader br = new BufferedReader(reader); 
                String line = ""; 
                while((line=br.readLine())!=null)
                {  
                    sb.append(line);  
                } 
                reader.close();
            }
            catch(Exception e)
            {
                Log.d(TAG,"e="+e);
            }

            String xml = sb.toString();
            PackageManager pm = ctx.getPackageManager();
            if(xml!=null && !(xml.trim().equals("")))
            {
                try
                {
                    ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(xml.getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    try 
                    {
                        parser.setInput(tInputStringStream, "UTF-8");
                        int eventType = parser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) 
                        {
                            int version = 0;
                            int flag = 0;
                            switch (eventType)
                            {
                            case XmlPullParser.START_DOCUMENT:
                                break;

                            case XmlPullParser.START_TAG:
                                if(parser.getName().equalsIgnoreCase("glist"))
                                {                                   
                                    String strVersion = parser.getAttributeValue(null, "gver");
                                    String gVersionName = parser.getAttributeValue(null, "gvname");
                                    String gName = parser.getAttributeValue(null, "gname");
                                    String lib =  parser.getAttributeValue(null, "glib");
                                    String downloadPath =  parser.getAttributeValue(null, "savepath");
                                    String packageName =  parser.getAttributeValue(null, "ppath");
                                    String strFlag = parser.getAttributeValue(null, "flag");
                                    
                                    try
                                    {
                                        // A bad gver leaves both numbers at 0; a bad flag alone
                                        // keeps the parsed version.
                                        version = Integer.parseInt(strVersion);
                                        flag = Integer.parseInt(strFlag);
                                    } catch (Exception e) 
                                    {
                                        
                                    }
                                    
                                    // The first element per glib value wins, as in readGameList.
                                    if(!names.containsKey(lib))
                                    {
                                        glist.add(new CacheEntry(lib,gName,version,gVersionName,packageName,flag));
                                        names.put(lib, true);
                                    }
                                    
                                }
                                break;
                            case XmlPullParser.END_DOCUMENT:
                                break;
                            }

                            eventType = parser.next();
                        }
                        tInputStringStream.close();
                    }catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }catch(Exception e)
                {
                    Log.d(TAG,"parseAppDetails e"+e);
                    e.printStackTrace();            
                }
            }
        }
        
        return glist;
    }
    
    /**
     * Reads the file with readGameList, so only launchable entries are kept, then applies the same
     * ordering as moveChatAppsFirst: chat-package entries first in CHAT_PACKAGES order, the rest
     * sorted by GameInfoComparator.
     */
    public static ArrayList<CacheEntry> loadSortedGameList(Context ctx, String path)
    {
        long t = System.currentTimeMillis();
        ArrayList<CacheEntry> glist = readGameList(ctx, path);
        ArrayList<CacheEntry> installedChatApps = new ArrayList<CacheEntry>();
        for(int i=0;i<CHAT_PACKAGES.length;i++)
        {
            String chatPackageName = CHAT_PACKAGES[i];
            
            for(int j=0;j<glist.size();j++)
            {
                if(chatPackageName.equals(glist.get(j).packageName))
                {
                    installedChatApps.add(glist.get(j));
                    break;
                }
            }
        }

        glist.removeAll(installedChatApps);
        Collections.sort(glist,new GameInfoComparator());
        glist.addAll(0, installedChatApps);  

        for(int i=0;i<glist.size();i++)
        {
            CacheEntry ci = glist.get(i);
        }           
        return glist;        
    }
    
    /**
     * Rewrites the file at path from its own filtered, sorted content. It loads the file with
     * loadSortedGameList, keeps entries whose packageName still has a launch intent, and writes
     * each one as CacheEntry.toXml inside a listpack root element.
     */
    public static void saveGameList(Context ctx, String path)
    {
        ArrayList<CacheEntry> glist = loadSortedGameList(ctx, path);
        
        // Starts with the XML declaration and opening root tag; the matching closing tag is
        // appended after the loop.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">");   

        PackageManager pm = ctx.getPackageManager();
        
        for(int i=0;i<glist.size();i++)
        {
            CacheEntry ci = glist.get(i);
            
            try
            {
                // Entries already passed readGameList's glib check; this one tests the packageName
                // field, and an entry that fails it or throws is left out of the file.
                Intent it = pm.getLaunchIntentForPackage(ci.packageName);
                if (it == null) 
                    continue;
                    
            } catch (Exception e) 
            {
                e.printStackTrace();
                continue;
            }   
                
            sb.append(CacheEntry.toXml(ci));      
        }           

        sb.append("</listpack>");
        
        // Write to a temporary file first, then rename it over the target
        File f = new File(path+".tmp");
        // The full text goes to path.tmp first and is then renamed onto path, so a write that
        // throws leaves the old file at path in place.
        try
        {
            // If the temp file is missing, its parent folders are created in case they are missing
            // too. An existing temp file is deleted so that createNewFile starts from an empty
            // file.
            if (!f.exists())
            {            
                f.getParentFile().mkdirs();
            }
            else
            {
                f.delete();
            }
            f.createNewFile();      
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8"); 
            BufferedWriter output = new BufferedWriter(writer);
            output.write(sb.toString());
            output.close();
            
            File f0 = new File(path+".tmp");
            File f1 = new File(path);
            
            f0.renameTo(f1);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        
    }
}

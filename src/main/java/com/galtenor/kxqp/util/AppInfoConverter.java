/*
 * Converts game records between three types: AppInfo to GameDetail, GameDetail to GaltenorAppInfo,
 * and lists of GaltenorAppInfo back to lists of GameDetail. Each method is a static, stateless
 * mapping that returns null for null input, and toRecordList also returns null for an empty list.
 * Fields that the target needs but the source lacks are either derived from the source or filled
 * with fixed defaults. For example, the icon bitmap is decoded from a file path, and the game type
 * is parsed from a string.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtenor.cloneapp.AppInfo;
import com.galtenor.cloneapp.GameDetail;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * AppInfo相关的对象转换
 */
public abstract class AppInfoConverter {

    private static final DecimalFormat decimalFormat = new DecimalFormat("####");

    /**
     * AppInfo转换为 GameDetail 对象
     * @return 转换后的 GameDetail
     */
    public static GameDetail convertRecord(AppInfo originalRecord) {
        GameDetail targetRecord = null;
        if(originalRecord != null) {
            // size is narrowed to int for this argument, so a value outside the int range does not
            // keep its value.
            targetRecord = new GameDetail(originalRecord.gameId,
                    originalRecord.gameLib,
                    originalRecord.gameName,
                    originalRecord.url,
                    originalRecord.gameType,
                    originalRecord.netType,
                    originalRecord.savePath,
                    originalRecord.cfgPath,
                    (int) originalRecord.size,
                    originalRecord.version,
                    originalRecord.level,
                    originalRecord.forceUpdate,
                    originalRecord.iconPath,
                    originalRecord.cid);
        }
        return targetRecord;
    }

    /**
     * 将GameDetail 转换为平台特定的 GaltenorAppInfo对象
     */
    public static GaltenorAppInfo toGaltenorAppInfo(Context context, GameDetail gameDetail) {
        GaltenorAppInfo galtenorAppInfo = null;
        if(gameDetail != null) {
            // decodeFile returns null when the path cannot be read or decoded, so the new object
            // can receive a null icon while still getting the path itself.
            Bitmap iconBitmap = BitmapFactory.decodeFile(gameDetail.iconPath);
            // flag and gameType are passed as decimal strings, so a gameType of 2 becomes "2". The
            // last argument is always 0.
            galtenorAppInfo = new GaltenorAppInfo(
                    context,
                    gameDetail.getGameLib(),
                    gameDetail.gameName,
                    iconBitmap,
                    gameDetail.iconPath,
                    gameDetail.getSavePath(),
                    String.valueOf(gameDetail.flag),
                    String.valueOf(gameDetail.gameType),
                    gameDetail.gameId,
                    0);
        }
        return galtenorAppInfo;
    }

    /**
     * 将平台特定的 GaltenorAppInfo 集合转换为不依赖安装平台的 GameDetail 集合
     * @return 输入为空时返回null
     */
    public static List<GameDetail> toRecordList(List<GaltenorAppInfo> galtenorAppInfoList) {
        List<GameDetail> gameDetailList = null;
        // Null and empty input both give null, not an empty list, so callers must check for null.
        if(galtenorAppInfoList != null && galtenorAppInfoList.size() > 0) {
            gameDetailList = new ArrayList<GameDetail>();
            GameDetail temp = null;
            for(GaltenorAppInfo originalRecord : galtenorAppInfoList) {
                String path = originalRecord.getPath();
                String iconPath = originalRecord.getIconPath();
                String gameId = originalRecord.getGameId();
                // The game type is held as text on the platform side. A null or non-numeric value
                // makes parseInt throw NumberFormatException, which stops the conversion of the
                // whole list.
                int gameType = Integer.parseInt(originalRecord.getGameType());
                originalRecord.getFlag();
                String gamePackageName = originalRecord.getAppPackageName();
                String columnGameName = originalRecord.getAppName();
                int cid = originalRecord.getCid();
                // Fields with no counterpart in GaltenorAppInfo get fixed defaults.
                temp = new GameDetail(gameId,  //gameId
                        gamePackageName,  //gameLib
                        columnGameName,  //gameName
                        "", //gameUrl
                        gameType,  //gameType
                        1, //netType
                        path,   //savePath
                        "",  //cfgPath
                        0, //size
                        "",  //version
                        "1",  //playOrder
                        "0",  //recommendOrder
                        iconPath, //icon
                        cid); //cid
                // hidden copies the arm64 flag of the source record, so arm64 entries come out
                // with hidden set to true.
                temp.hidden = originalRecord.isArm64();
                gameDetailList.add(temp);
            }
        }
        return gameDetailList;
    }

}

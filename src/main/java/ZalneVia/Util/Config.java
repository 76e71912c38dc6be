/*
 * Reads the configuration file, a properties file whose keys are the names of the fields below,
 * into these static fields; reload reads the same file again.
 */
package ZalneVia.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The values live in static fields shared by the whole program, while each instance only remembers
 * its file path so that reload can read the file again.
 */
public class Config
{
	public static String action, adminLoginCommand, adminNickname, adminPassword, charset;
	public static String ignoredIp, privateMessages, reopenChatroom, useChatTemplate;
	public static String dataDir, databaseFile, transcriptFile, iconsUrl, templateDir;
	public static String introTemplate, chatroomTemplate, textTemplate, privateTextTemplate, refreshTemplate;
	public static String chatAreaTemplate, adminLoginTemplate, adminOpenTemplate, adminTemplate, ignoredTemplate;
	public static String fontFace, nicknameFontSize, messageFontSize, dateColor, privateColor;
	public static String mircFontFace, mircFontSize, mircJoinColor, mircQuitColor, mircPrivateColor;
	public static int maxUsers, maxDisplayedMessages, maxNicknameLength, autoRefresh, schedulerPeriod, sessionTimeout;

	private String path;

	/**
	 * Walks the public fields of Config, looks up a property of the same name, trims it and stores
	 * it. A key absent from the file leaves its field as it was: 0 or null on the first load, the
	 * earlier value after that.
	 */
	public void reload()
	{
		Properties props=new Properties();
		try(FileInputStream in=new FileInputStream(path)){
			props.load(in);
			Field[] fields=Config.class.getFields();
			for(int i=0;i<fields.length;i++)
			{
				String value=props.getProperty(fields[i].getName());
				if(value==null)continue;
				// Int fields go through Integer.parseInt, so a value such as 12a throws
				// NumberFormatException. The catch below does not take that exception, and fields
				// set before it keep their new values.
				if(fields[i].getType()==int.class)
					fields[i].setInt(null,Integer.parseInt(value.trim()));
				else
					fields[i].set(null,value.trim());
			}
		}catch(IOException|IllegalAccessException e)
		{
			// A missing or unreadable file only prints this line; no field has been changed yet,
			// because the loop runs after load succeeds.
			System.err.println("Cannot read configuration "+path+" : "+e.getMessage());
		}
	}

	public Config(String path)
	{
		this.path=path;
		reload();
	}
}

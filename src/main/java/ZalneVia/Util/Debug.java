/*
 * The debug log: one line an entry, with the time, level, class name and message, appended to
 * debug.log under the data folder.
 */
package ZalneVia.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Debug
{
	private static PrintWriter out=null;

	public static synchronized void log(int level,String className,String message)
	{
		if(out!=null)
		{
			out.println(new Date()+" ["+level+"] "+className+" : "+message);
			out.flush();
		}
	}

	public static synchronized void close()
	{
		if(out!=null)out.close();
		out=null;
	}

	public Debug()
	{
		try{
			new File(Config.dataDir).mkdirs();
			out=new PrintWriter(new FileWriter(Config.dataDir+"debug.log",true));
		}catch(IOException e)
		{
			System.err.println("Cannot open debug log : "+e.getMessage());
		}
	}
}

/*
 * Reads and writes small text files through one shared instance created on the first getInstance
 * call. Reading keeps only a file's first line, the typed read hands that line to JSONText, and
 * saving replaces a file's contents only when the file already exists. The getters name the files
 * kept this way, and ReplaceStringInFile chains a read and a write to drop one item from a
 * comma-separated list. The reading, saving and replacing methods are synchronized on the
 * instance, so on one instance they never run at the same time.
 */
package com.melnenia.lib.utils;

import com.melnenia.lib.json.JSONText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper
{
    protected String TAG = FileHelper.class.getSimpleName();

    private static FileHelper instance = null;

    public static FileHelper getInstance()
    {
        if (instance == null)
        {
            instance = new FileHelper();
        }
        return instance;

    }

    public synchronized String getStringFromFile(File file)
    {
        String res = null;
        // A null or absent file gives null without opening anything. A read failure is printed and
        // also gives null, and so does an empty file, because readLine finds no line. Callers
        // cannot tell these cases apart.
        if (file == null || !file.exists())
            return res;
        FileInputStream s = null;
        try
        {
            s = new FileInputStream(file);
            res = convertStreamToString(s);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the stream even when reading threw; after a successful read,
            // convertStreamToString has already closed it through the reader.
            if (s != null)
                try
                {
                    s.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return res;
    }

    /**
     * Parses the first line for the given class and gives null for a null, missing, empty or
     * unreadable file. The declared result is Object, not T.
     */
    public synchronized <T> Object getStringFromFile(File file, Class<T> cls)
    {
        String str = getStringFromFile(file);
        if (str == null || str.equals(""))
            return null;
        else
            return JSONText.fromJsonText(str, cls);
    }

    public synchronized boolean saveStringToFile(File file, byte[] data)
    {
        boolean res = false;
        // A null or missing file returns false and nothing is created. An existing file is
        // truncated and then holds exactly the given bytes. True means write returned; a failure
        // while flushing or closing is printed without changing that.
        if (file == null || !file.exists())
            return res;
        FileOutputStream s = null;
        try
        {
            s = new FileOutputStream(file);
            s.write(data);
            res = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (s != null)
                try
                {
                    s.flush();
                    s.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return res;
    }

    // Reads only the first line of the stream.
    public String convertStreamToString(InputStream is) throws Exception
    {
        // Decodes with the platform default charset. Closing the reader also closes the given
        // stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = reader.readLine();
        reader.close();
        return line;
    }

    /**
     * Each getter returns whatever ImageHelper.getOutputMediaFile gives for its own fixed name,
     * without checking that the file exists; the read and save methods above do check.
     */
    public File getOutputOfflinePrintedChecksFile()
    {
        return ImageHelper.getOutputMediaFile("OfflinePrintedChecks");
    }

    public File getOutputOfflinePaymentsFile()
    {
        return ImageHelper.getOutputMediaFile("OfflinePayments");
    }

    public File getOutputOrderFile()
    {
        return ImageHelper.getOutputMediaFile("order");
    }

    public File getOutputOrderNumFile()
    {
        return ImageHelper.getOutputMediaFile("order_num");
    }

    public File getOutputCheckFile()
    {
        return ImageHelper.getOutputMediaFile("check");
    }

    public File getOutputCheckCountFile()
    {
        return ImageHelper.getOutputMediaFile("check_num");
    }

    public File getOutputCurrentReportFile()
    {
        return ImageHelper.getOutputMediaFile("current_report");
    }

    public File getOutputOldReportFile()
    {
        return ImageHelper.getOutputMediaFile("old_report");
    }

    public File getOutputGlobalReportFile()
    {
        return ImageHelper.getOutputMediaFile("global_report");
    }

    // Removes the value from the comma-separated list stored in the file and writes the rest back.
    public synchronized void ReplaceStringInFile(File file, String value)
    {
        String res = "";
        FileInputStream s = null;
        // A null or missing file is left alone: nothing is read, written or created.
        if (file != null && file.exists())
        {
            try
            {
                s = new FileInputStream(file);
                res = convertStreamToString(s);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (s != null)
                    try
                    {
                        s.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
            // An empty file reads as null and is treated as an empty list.
            if (res == null)
                res = "";
            // A stored value equal to the removed one leaves an empty file. Otherwise the item
            // equal to the value is taken out of the list, so "12,2,32" minus "2" gives "12,32".
            if (res.equals(value))
                res = "";
            else
            {
                // Wrapping in commas lets the first and last items match as whole items, like the
                // middle ones: "5,7" minus "5" becomes ",5,7,", then ",7,", and stripping the
                // added commas gives "7". An empty list becomes ",," and strips back to "". An
                // absent value leaves the list unchanged.
                res = ("," + res + ",").replace("," + value + ",", ",");
                res = res.substring(1, res.length() - 1);
            }
            FileOutputStream o = null;
            try
            {
                // Opening the stream truncates the file, so any lines after the first, which were
                // never read, are lost.
                o = new FileOutputStream(file);
                o.write(res.getBytes());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (o != null)
                    try
                    {
                        o.flush();
                        o.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }

        }
    }
}

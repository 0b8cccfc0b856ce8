/*
 * Keeps each box's configuration as small Java-serialized lists and tables, one folder per box
 * named "Box-" plus the reference with spaces removed, in three private storage areas:
 * disconnected, connected and virtual boxes. Most area methods only pick the base folder and
 * delegate to the general methods, which share one file layout per kind of file, so a layout
 * change must reach every reader and writer of that file. Sharing turns the files into a JSON
 * array, encrypts it with AES and Base64, and zips it with the resident files in the external
 * cache. Importing reverses this into the disconnected area. Most failures are logged and reported
 * as false, null or an empty result.
 */
package com.quavinor.digicode.install.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.quavinor.digicode.install.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state besides the Context. Each call rereads the files it needs and rewrites whole
 * files, so each method sees what earlier calls stored.
 */
public class FileConnector {
    /**
     * Context that every instance method uses to resolve its area's base folder; set once by the
     * constructor.
     */
    Context mContext;
    private final String LOG_TAG = "FileConnector";

    public FileConnector(Context context)
    {
        mContext = context;
    }

    /*
    *   Sharing files
    *
    * */

    public static String getExternalBoxDir(Context context)
    {
        // Creates the sharing subfolder of the external cache on first use and returns its path.
        // mkdir makes one level only. Every share archive and every encrypted share file this
        // class builds is written here.
        String boxDir = context.getExternalCacheDir() + "/cdvi";
        if (!new File(boxDir).exists())
            new File(boxDir).mkdir();
        return context.getExternalCacheDir() + "/cdvi";
    }

    /**
     * Area for boxes configured without a live connection. It is not created here: callers that
     * write into it either rely on it existing or create it themselves, as
     * importConnectedBoxCopyFiles does.
     */
    public static String getDisconnectedBoxDir(Context context)
    {
        return context.getFilesDir() + "/" + Constants.CDVI_DIR + "/" + Constants.DISCONNECTEDBOX_DIR;
    }

    /**
     * Rebuilds a disconnected box from a received share archive. It unzips the share file and the
     * residents into temporary places, writes every per-box file from the decrypted JSON array,
     * then moves the residents and removes the temporaries. It returns false if the archive is
     * missing, the version is not accepted, the box folder would fall outside the area, or any
     * step throws.
     */
    public boolean importDisconnectedConfiguration(Context context)
    {
        // Both paths come from the context argument rather than mContext. The received archive and
        // the unzipped temporaries all sit directly in the disconnected area, beside the box
        // folders.
        String receivedFile = this.getDisconnectedBoxDir(context) + "/" + Constants.SHARECONF_FILE_2SEND;
        String boxDir = this.getDisconnectedBoxDir(context) ;
        try {
            // With no archive there is nothing to import, and nothing on disk is touched.
            if (!new File(receivedFile).exists())
                return false;


            // Residents
            if (!new File(boxDir +  "/" + Constants.RESIDENTS_DIR).exists())
                new File(boxDir +  "/" + Constants.RESIDENTS_DIR).mkdir();

            // Unzip file content
            FileInputStream fis = null;
            ZipInputStream zipIs = null;
            // Entries are read one after another through the same stream; each getNextEntry call
            // positions it at the start of the next entry's data.
            fis = new FileInputStream(receivedFile);
            zipIs = new ZipInputStream(fis);

            ZipEntry entry = null;
            while ((entry = zipIs.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + entry.getName());

                // Only the share file and the residents' files are taken: the box's own files are
                // written below from the share file, so no other entry lands in the box directory
                File entryFile = new File(boxDir + "/" + entry.getName());
                // The comparison uses canonical paths, so names containing ".." or extra
                // separators are resolved before the check. An entry is kept only if it is exactly
                // the share file, or if it sits directly inside the residents folder, one level
                // deep.
                if (!entryFile.getCanonicalPath().equals(new File(boxDir + "/" + Constants.SHARECONF_FILE).getCanonicalPath())
                        && !entryFile.getParentFile().getCanonicalPath().equals(new File(boxDir + "/" + Constants.RESIDENTS_DIR).getCanonicalPath())) {
                    zipIs.closeEntry();
                    continue;
                }

                // Directory entries are created rather than written. Given the filter above, only
                // directories directly under the residents folder can reach this point.
                if (entry.isDirectory()) {
                    //  Assume directories are stored parents first then children.
                    (new File(boxDir + "/" + entry.getName())).mkdirs();
                    continue;
                }

                // Overwrites any earlier file with the same name, such as one left by an import
                // that failed.
                FileOutputStream output = new FileOutputStream(boxDir + "/" + entry.getName());

                int size = 0;
                byte[] buffer = new byte[1024];

                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies exactly one entry. A return of 0 writes nothing and the loop goes on.
                while ((size = zipIs.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, size);
                }
                zipIs.closeEntry();
                output.close();
            }
            // Closing the zip stream also closes the file stream it wraps.
            zipIs.close();

            // An archive that had no share file entry makes the open below throw, and the import
            // returns false.
            String sourceShareConf = boxDir + "/" + Constants.SHARECONF_FILE;
            // Decrypt file
            FileInputStream in = new FileInputStream(sourceShareConf);
            // Reads the whole file in one call, sized by available(), which for a local file is
            // its length. The content is Base64 text, so decoding it with the default charset
            // keeps it intact.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            String encryptedContent = new String(bytes);
            // decryptContent undoes the Base64 and AES layers that encryptFile applied when the
            // archive was built; it returns null when that fails.
            String decryptedContent = decryptContent(encryptedContent);

            // The array layout is the one saveDisconnectedConfiguration builds: 0 name, 1
            // reference, 2-8 box information, 9 timers as hex, 10-11 relay 1 rows, 12 relay 2, 13
            // relay 3, 14-16 the first settings values. Later entries are located through the
            // Constants indexes, and the relay names sit at 24-26.
            JSONArray array = new JSONArray(decryptedContent);

            // Accepts the current share version and version 1. Any other version returns false
            // without writing box files, and the unzipped temporaries stay where they are.
            if ((Integer.parseInt(array.get(Constants.SHARE_FILE_VERSION_INDEX).toString()) == Constants.BOX_SHARE_FILE_VERSION) ||
                    (Integer.parseInt(array.get(Constants.SHARE_FILE_VERSION_INDEX).toString()) == 1)){
                String refBox = array.getString(1);
                // Example: reference "AB 12 C" gives folder Box-AB12C. Only spaces are stripped,
                // so any separators or ".." in the reference are still present for the containment
                // check below.
                String directoryBox = boxDir + "/Box-" + refBox.replaceAll(" ", "");

                // The box directory must stay inside the disconnected box directory
                if (!new File(directoryBox).getCanonicalPath().startsWith(new File(boxDir).getCanonicalPath() + File.separator))
                    return false;

                // mkdir makes one level, which is enough because the area folder already holds the
                // archive.
                if (!new File(directoryBox).exists())
                    new File(directoryBox).mkdir();

                // BoxNAme
                String boxFile = directoryBox + "/" + Constants.BOXFILE_FILE;
                ArrayList<String> infoDevice = new ArrayList<String>();
                // Underscores in the received name become spaces, which is how
                // getDisconnectedBoxList reads box files. The reference is stored exactly as
                // received.
                infoDevice.add(array.getString(0).replaceAll("_", " "));
                infoDevice.add(array.getString(1));

                // Each per-box file is a Java-serialized ArrayList of strings, so every reader
                // must cast it back and rely on the same element order.
                FileOutputStream fout = new FileOutputStream(boxFile);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                oos.writeObject(infoDevice);
                Log.v(LOG_TAG, boxFile + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // BoxInfos
                String infoFile = directoryBox + "/" + Constants.INFOFILE_FILE;
                // Seven values, in the order saveDisconnetedBoxInfos writes and
                // getDisconnectedBoxInfos reads them: manufacturer, model, hardware, firmware,
                // software, system id, PnP id.
                ArrayList<String> boxInfo = new ArrayList<String>();
                boxInfo.add(array.getString(2));
                boxInfo.add(array.getString(3));
                boxInfo.add(array.getString(4));
                boxInfo.add(array.getString(5));
                boxInfo.add(array.getString(6));
                boxInfo.add(array.getString(7));
                boxInfo.add(array.getString(8));

                fout = new FileOutputStream(infoFile);
                oos = new ObjectOutputStream(fout);
                oos.writeObject(boxInfo);
                Log.v(LOG_TAG, infoFile + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // TimerConf
                String timerFile = directoryBox + "/" + Constants.TIMERCONF_FILE;
                ArrayList<String> tempoConf = new ArrayList<String>();

                // Element 9 holds four two-digit hex values, each stored as a decimal string. For
                // example "0A1E0005" becomes "10", "30", "0" and "5". A string shorter than eight
                // characters throws, and the import returns false.
                tempoConf.add(""+Integer.parseInt(array.getString(9).substring(0,2), 16));
                tempoConf.add(""+Integer.parseInt(array.getString(9).substring(2,4), 16));
                tempoConf.add(""+Integer.parseInt(array.getString(9).substring(4,6), 16));
                tempoConf.add(""+Integer.parseInt(array.getString(9).substring(6,8), 16));

                fout = new FileOutputStream(timerFile);
                oos = new ObjectOutputStream(fout);
                oos.writeObject(tempoConf);
                Log.v(LOG_TAG, timerFile + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // Relay1File
                String relay1File = directoryBox + "/" + Constants.RELAY1FILE_FILE;
                ArrayList<String> relay1Codes = new ArrayList<String>();
                // Relay 1 keeps two row strings and relays 2 and 3 keep one each.
                // getBoxRelayCodes, saveBoxCodeRelay and deleteBoxCodeRelay all expect this shape.
                relay1Codes.add(array.getString(10));
                relay1Codes.add(array.getString(11));

                fout = new FileOutputStream(relay1File);
                oos = new ObjectOutputStream(fout);
                oos.writeObject(relay1Codes);
                Log.v(LOG_TAG, relay1File + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // Relay2File
                String relay2File = directoryBox + "/" + Constants.RELAY2FILE_FILE;
                ArrayList<String> relay2Codes = new ArrayList<String>();
                relay2Codes.add(array.getString(12));

                fout = new FileOutputStream(relay2File);
                oos = new ObjectOutputStream(fout);
                oos.writeObject(relay2Codes);
                Log.v(LOG_TAG, relay2File + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // Relay3File
                String relay3File = directoryBox + "/" + Constants.RELAY3FILE_FILE;
                ArrayList<String> relay3Codes = new ArrayList<String>();
                relay3Codes.add(array.getString(13));

                fout = new FileOutputStream(relay3File);
                oos = new ObjectOutputStream(fout);
                oos.writeObject(relay3Codes);
                Log.v(LOG_TAG, relay3File + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // Params
                String paramFile = directoryBox + "/" + Constants.SETTINGFILE_FILE;
                ArrayList<String> paramConf = new ArrayList<String>();
                // Settings list: an empty first slot, the main codes, the sound signal, the master
                // code slot and the terms count, then the four address parts when the version is
                // above 1. A version 1 import therefore writes five entries, which
                // disconnectedBoxAddressNeedsMigration reports as needing migration.
                paramConf.add("");
                paramConf.add(array.getString(14));
                paramConf.add(array.getString(15));
                paramConf.add(array.getString(16));
                paramConf.add(array.getString( Constants.SHARE_NBTERMS_INDEX));

                if(Integer.parseInt(array.getString(Constants.SHARE_FILE_VERSION_INDEX)) > 1)
                {
                    paramConf.add(array.getString( Constants.SHARE_ADR_STREET_INDEX));
                    paramConf.add(array.getString( Constants.SHARE_ADR_ZIP_INDEX));
                    paramConf.add(array.getString( Constants.SHARE_ADR_CITY_INDEX));
                    paramConf.add(array.getString( Constants.SHARE_ADR_COUNTRY_INDEX));
                }

                fout = new FileOutputStream(paramFile);
                oos = new ObjectOutputStream(fout);
                oos.writeObject(paramConf);
                Log.v(LOG_TAG, paramFile + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // Relay labels and relay names are carried only from version 2 on. A version 1
                // import leaves any existing labels or names file as it was.
                if (Integer.parseInt(array.getString(Constants.SHARE_FILE_VERSION_INDEX)) > 1)
                {
                    // Relaylabels
                    paramFile = directoryBox + "/" + Constants.RELAYLABELS_FILE;
                    Hashtable<Integer, String> relaylabels = new Hashtable<Integer, String>();

                    // An empty string means there are no labels. An empty table is still written,
                    // so the file exists afterwards.
                    if (array.getString(Constants.SHARE_RELAYJSONLABELS_INDEX).length() > 0) {
                        JSONObject jObjLabels = new JSONObject(array.getString(Constants.SHARE_RELAYJSONLABELS_INDEX));
                        Iterator<String> keysItr = jObjLabels.keys();
                        while(keysItr.hasNext()) {
                            String key = keysItr.next();
                            // JSON keys are strings; each one is parsed back into the integer rank
                            // that every reader of the labels file uses as its key. A key that is
                            // not a number, or a value that is not a string, throws and ends the
                            // import with false.
                            String value = (String) jObjLabels.get(key);
                            relaylabels.put(Integer.parseInt(key), value);
                        }
                    }

                    fout = new FileOutputStream(paramFile);
                    oos = new ObjectOutputStream(fout);
                    oos.writeObject(relaylabels);
                    Log.v(LOG_TAG, paramFile + " file saved");
                    oos.flush();
                    oos.close();
                    fout.close();

                    // Namerelasys
                    if (array.length() > 25) {
                        paramFile = directoryBox + "/" + Constants.NAMERELAYS_FILE;
                        ArrayList<String> namerelays = new ArrayList<String>();
                        namerelays.add(array.getString(24));
                        namerelays.add(array.getString(25));
                        namerelays.add(array.getString(26));

                        fout = new FileOutputStream(paramFile);
                        oos = new ObjectOutputStream(fout);
                        oos.writeObject(namerelays);
                        Log.v(LOG_TAG, paramFile + " file saved");
                        oos.flush();
                        oos.close();
                        fout.close();

                    }
                }

                // Copy resident files
                File residentsdir = new File(boxDir + "/" + Constants.RESIDENTS_DIR);
                // Moves the unzipped residents from the temporary folder in the area into the
                // box's own residents folder.
                if(residentsdir.exists())
                {
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return new File(dir, name).isFile();
                        }
                    };

                    // Only plain files are listed, so subfolders are not moved.
                    String[] childresidents = residentsdir.list(filter);

                    if (childresidents.length > 0 && !new File(directoryBox + "/" + Constants.RESIDENTS_DIR).exists())
                        new File(directoryBox + "/" + Constants.RESIDENTS_DIR).mkdir();

                    for (int i = 0; i < childresidents.length; i++) {
                        String fileName = childresidents[i];
                        // The extension is the text after the last dot. A name with no dot yields
                        // the whole name, which then goes down the picture path and is copied
                        // unchanged.
                        String[] fileType = fileName.split("\\.");
                        String extension = fileType[fileType.length - 1];
                        String target = directoryBox + "/" + Constants.RESIDENTS_DIR + "/" +  fileName;
                        String source = boxDir +  "/" + Constants.RESIDENTS_DIR  + "/" +  fileName;
                        // An existing target is deleted first, so an imported resident replaces a
                        // local resident file with the same name.
                        if (new File (target).exists()) {
                            new File(target).delete();
                        }
                        // Resident data files arrive as encrypted JSON arrays and are stored as
                        // serialized lists. Any other file, such as a contact picture, is copied
                        // byte for byte.
                        if (extension.equals("cdvi")) {
                                FileInputStream in2 = new FileInputStream(source);
                            byte[] bytes2 = new byte[in2.available()];
                            in2.read(bytes2);
                            in2.close();
                            String encryptedContent2 = new String(bytes2);
                            String decryptedContent2 = decryptContent(encryptedContent2);
                            JSONArray array2 = new JSONArray(decryptedContent2);

                            // Always seventeen values, plus four more (the three relay labels and
                            // the shared flag) when the sender's list had them. This matches the
                            // layout saveBoxUser writes.
                            ArrayList<String> residentSettings = new ArrayList<String>();
                            residentSettings.add(array2.getString(0));
                            residentSettings.add(array2.getString(1));
                            residentSettings.add(array2.getString(2));
                            residentSettings.add(array2.getString(3));
                            residentSettings.add(array2.getString(4));
                            residentSettings.add(array2.getString(5));
                            residentSettings.add(array2.getString(6));
                            residentSettings.add(array2.getString(7));
                            residentSettings.add(array2.getString(8));
                            residentSettings.add(array2.getString(9));
                            residentSettings.add(array2.getString(10));
                            residentSettings.add(array2.getString(11));
                            residentSettings.add(array2.getString(12));
                            residentSettings.add(array2.getString(13));
                            residentSettings.add(array2.getString(14));
                            residentSettings.add(array2.getString(15));
                            residentSettings.add(array2.getString(16));

                            if (array2.length() > 17) {
                                residentSettings.add(array2.getString(17));
                                residentSettings.add(array2.getString(18));
                                residentSettings.add(array2.getString(19));
                                residentSettings.add(array2.getString(20));
                            }
                            fout = new FileOutputStream(target);
                            oos = new ObjectOutputStream(fout);
                            oos.writeObject(residentSettings);
                            Log.v(LOG_TAG, paramFile + " file saved");
                            oos.flush();
                            oos.close();
                            fout.close();


                        }
                        else
                        {
                            // Copy contact picure to boxdir
                            copyFile(source, target);
                        }
                        // Each source is deleted right after it is handled, so a failure part way
                        // through leaves the remaining residents in the temporary folder.
                        new File(source).delete();

                    }
                    // File.delete removes a folder only when it is empty, so this succeeds only if
                    // every resident was moved.
                    new File(boxDir +  "/" + Constants.RESIDENTS_DIR).delete();
                }
            }
            else
            {
                return false;
            }

            // Remove tmp files
            new File(boxDir + "/" + Constants.SHARECONF_FILE).delete();
            // The received archive is removed too, so calling the import again returns false until
            // a new archive arrives.
            new File(boxDir + "/" + Constants.SHARECONF_FILE_2SEND).delete();
        } catch (Exception e) {
            // Any exception, such as a missing entry, bad JSON or a short array, lands here. The
            // temporary files and the archive are then left in place.
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Writes the raw row strings of the three relay files: code1 and code2 become relay 1's two
     * strings, and code3 and code4 the single strings of relays 2 and 3. The box folder must
     * exist; otherwise the first write throws and false is returned.
     */
    public boolean saveDisconnectedRelays(String reference, String code1, String code2, String code3, String code4)
    {
        String directoryPath = FileConnector.getDisconnectedBoxDir(mContext) + "/Box-" + reference.replaceAll(" ", "");
        String boxFile = directoryPath + "/" + Constants.RELAY1FILE_FILE;

        try {

            ArrayList <String>relay1Codes = new ArrayList<String>();
            relay1Codes.add(code1);
            relay1Codes.add(code2);

            FileOutputStream fout = new FileOutputStream(boxFile);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(relay1Codes);
            Log.v(LOG_TAG, directoryPath + " file saved");
            oos.flush();
            oos.close();
            fout.close();

            // Relay2File
            String relay2File = directoryPath + "/" + Constants.RELAY2FILE_FILE;
            ArrayList<String> relay2Codes = new ArrayList<String>();
            relay2Codes.add(code3);

            fout = new FileOutputStream(relay2File);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(relay2Codes);
            Log.v(LOG_TAG, directoryPath + " file saved");
            oos.flush();
            oos.close();
            fout.close();

            // Relay3File
            String relay3File = directoryPath + "/" + Constants.RELAY3FILE_FILE;
            ArrayList<String> relay3Codes = new ArrayList<String>();
            relay3Codes.add(code4);

            fout = new FileOutputStream(relay3File);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(relay3Codes);
            Log.v(LOG_TAG, directoryPath + " file saved");
            oos.flush();
            oos.close();
            fout.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Stores the seven device information strings in the order getDisconnectedBoxInfos reads them.
     * It returns false, without writing, when the box folder does not exist.
     */
    public boolean saveDisconnetedBoxInfos(String reference, BoxInformation info)
    {
        String directoryPath = FileConnector.getDisconnectedBoxDir(mContext) + "/Box-" + reference.replaceAll(" ", "");
        String infoFile = directoryPath + "/" + Constants.INFOFILE_FILE;
        try {

            if (!new File(directoryPath).exists())
                return false;

            // BoxInfos
            ArrayList<String> boxInfo = new ArrayList<>();
            boxInfo.add(info.getManufacturerName());
            boxInfo.add(info.getModelNumber());
            boxInfo.add(info.getHardwareRevision());
            boxInfo.add(info.getFirmwareRevision());
            boxInfo.add(info.getSoftwareRevision());
            boxInfo.add(info.getSystemId());
            boxInfo.add(info.getPnpId());

            FileOutputStream fout = new FileOutputStream(infoFile);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(boxInfo);
            Log.v(LOG_TAG, infoFile + " file saved");
            oos.flush();
            oos.close();
            fout.close();


        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds the settings list from a device: the three main codes concatenated, the sound signal,
     * the master code with a "0" before each digit, the terms count and the four address parts.
     * The box folder must exist for the write.
     */
    public boolean saveDisconnetedBoxSettings(BoxDevice device)
    {
        FileOutputStream fout;
        ObjectOutputStream oos;

        String directoryPath = FileConnector.getDisconnectedBoxDir(mContext) + "/Box-" + device.getReference().replaceAll(" ", "");
        String paramFile = directoryPath + "/" + Constants.SETTINGFILE_FILE;

        try {

            // Params
            ArrayList<String> paramConf = new ArrayList<String>();
            paramConf.add("");
            // The main codes are joined as given, with no "00" default for empty ones as
            // saveBoxSettings applies.
            paramConf.add(device.getMaincodeRelay1() + device.getMaincodeRelay2()+ device.getMaincodeRelay3());
            paramConf.add(device.getSoundSignal());
            String code = "";

            // Mastercode
            String[] myCharMaster = device.getMasterCode().split("");
            ArrayList<String> myChar = new ArrayList<String>();
            for(String str : myCharMaster) {
                if (str.length() > 0)
                    myChar.add(str);
            }
            for (String value : myChar) {
                code += "0"+value;
            }
            paramConf.add(code);
            paramConf.add(device.getNbTerms());
            paramConf.add(device.getStreet());
            paramConf.add(device.getZipCode());
            paramConf.add(device.getCity());
            paramConf.add(device.getCountry());

            fout = new FileOutputStream(paramFile);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(paramConf);
            Log.v(LOG_TAG, directoryPath + " file saved");
            oos.flush();
            oos.close();
            fout.close();


        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns one device, with name and reference, for each subfolder of the disconnected area
     * that holds a box file. Subfolders without one are skipped.
     */
    public ArrayList<BoxDevice> getDisconnectedBoxList()
    {
        ArrayList<BoxDevice> mBoxList = new ArrayList<BoxDevice>();

        String directory = this.getDisconnectedBoxDir(mContext);
        // list returns null when the area folder does not exist. children1.length then throws
        // inside the try, and an empty list is returned.
        String[] children1 = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        Log.v(LOG_TAG, Arrays.toString(children1));
        // The try spans the whole loop, so one unreadable box file stops the scan and only the
        // boxes read before it are returned.
        try {
            for (int i=0; i<children1.length; i++) {
                String filePath = directory + "/" + children1[i] + "/" + Constants.BOXFILE_FILE;
                Log.v(LOG_TAG, "loading " + filePath);
                if (new File(filePath).exists()==true)
                {
                    FileInputStream fin = new FileInputStream(filePath);
                    ObjectInputStream ois = new ObjectInputStream(fin);
                    ArrayList<String> device = (ArrayList<String>) ois.readObject();
                    ois.close();
                    // Underscores become spaces, undoing the replacement
                    // importConnectedBoxCopyFiles makes when it writes the box file.
                    BoxDevice dev = new BoxDevice(device.get(0).replaceAll("_", " "), device.get(1) );
                    Log.v(LOG_TAG, "device read : " + dev.toString());
                    mBoxList.add(dev);

                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
        return mBoxList;
    }

    /**
     * Reads the disconnected box file as name and reference. Returns null when the file is missing
     * or unreadable; the name is returned as stored, underscores included.
     */
    public BoxDevice getDisconnectedBoxInfo(String reference)
    {
        return getBoxInfo(reference, FileConnector.getDisconnectedBoxDir(mContext), Constants.BOXFILE_FILE);
    }

    /**
     * Rewrites the disconnected box file with the device's name and reference, creating the box
     * folder if needed.
     */
    public boolean saveDisconnectedBoxInfo(BoxDevice device)
    {
        return saveBoxInfo(device, FileConnector.getDisconnectedBoxDir(mContext), Constants.BOXFILE_FILE);
    }

    /**
     * Never returns null. A missing or unreadable information file yields an empty BoxInformation,
     * which callers cannot tell apart from a box whose values are blank.
     */
    public BoxInformation getDisconnectedBoxInfos(String reference)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        BoxInformation dev = new BoxInformation();
        String directory = this.getDisconnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.INFOFILE_FILE;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();
                dev.setManufacturerName(device.get(0));
                dev.setModelNumber(device.get(1));
                dev.setHardwareRevision(device.get(2));
                dev.setFirmwareRevision(device.get(3));
                dev.setSoftwareRevision(device.get(4));
                dev.setSystemId(device.get(5));
                dev.setPnpId(device.get(6));
                Log.v(LOG_TAG, "device read : " + dev.toString());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return dev;
    }

    /**
     * Returns a device holding only the reference and the four timers, or null when no timer file
     * exists.
     */
    public BoxDevice getDisconnectedBoxTimers(String reference)
    {
        return getBoxTimers(reference, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Stores the four timers in seconds, creating the box folder if needed.
     */
    public boolean saveDisconnectedBoxTimers(BoxDevice device)
    {
        return saveBoxTimers(device, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * The name comes from the shared relay names file at index codeRelayNumber minus 1. Returns ""
     * when no names were saved and null when reading fails.
     */
    public String getDisconnectedBoxRelayCodeName(String reference, int codeRelayNumber)
    {
        return getBoxRelayCodeName(reference, codeRelayNumber, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Returns the decoded codes of relay 1, 2 or 3. getBoxRelayCodes creates a missing relay file
     * with all-zero rows and then returns an empty list.
     */
    public ArrayList<RelayCode> getDisonnectedBoxRelayCodes(String reference, int codeRelayNumber)
    {
        return getBoxRelayCodes(reference, codeRelayNumber, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Returns the ranks of the empty rows of one relay. This can also create the relay file, which
     * saveDisconnectedBoxCodeRelay needs to exist.
     */
    public ArrayList<String> getDisconnectedBoxRelayAvailableRows(String reference, int codeRelayNumber)
    {
        return getBoxRelayAvailableRows(reference, codeRelayNumber, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Writes one code into its rank's row; the relay file must already exist.
     */
    public boolean saveDisconnectedBoxCodeRelay(String reference, int codeRelayNumber, RelayCode code)
    {
        return saveBoxCodeRelay(reference, codeRelayNumber, code, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Returns a relay file's raw row strings without decoding them. Returns null for a relay
     * number outside 1 to 3, and an empty list when the file is missing or unreadable.
     */
    public ArrayList<String> getDisconnectedBoxRelayCodesString(String reference, int codeRelayNumber)
    {
        String fileName = null;
        switch (codeRelayNumber){
            case 1:
                fileName = Constants.RELAY1FILE_FILE;
                break;
            case 2:
                fileName = Constants.RELAY2FILE_FILE;
                break;
            case 3 :
                fileName = Constants.RELAY3FILE_FILE;
                break;
            default:
                return null;
        }
        FileInputStream fin;
        ObjectInputStream ois;
        ArrayList<String> device = null;
        String directory = this.getDisconnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + fileName;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            device = new ArrayList<String>();
            if (new File(filePath).exists() == true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                device = (ArrayList<String>) ois.readObject();
                Log.v(LOG_TAG, filePath + " file saved");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return device;
    }
    /**
     * Zeroes the code's row and drops its label; the relay names stay as they are.
     */
    public boolean deleteDisconnectedBoxCodeRelay(String reference, int codeRelayNumber, RelayCode code)
    {
        return deleteBoxCodeRelay(reference, codeRelayNumber, code, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * True when the code is not stored on any of the three relays of this box.
     */
    public boolean checkDisconnectedBoxCodeUnicity(String reference, String code)
    {
        return checkCodeUnicity(reference, code, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Residents of the box, each flagged when a relay code is no longer stored on the box.
     */
    public ArrayList<User> getDisconnectedBoxUsers(String reference)
    {
        return getBoxUsers(reference, FileConnector.getDisconnectedBoxDir(mContext));
    }

    public User getDisconnectedBoxUser(String reference, String key)
    {
        return getBoxUser(reference, key, FileConnector.getDisconnectedBoxDir(mContext));
    }

    public Bitmap getDisconnectedBoxUserPicture(String reference, String key)
    {
        return getBoxUserPicture(reference, key, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Saves under the user's current name and deletes the picture stored under previousKey.
     */
    public boolean saveDisconnectedBoxUserPicture(String reference, User user, Bitmap bitmap, String previousKey)
    {
        return saveBoxUserPicture(reference, user, bitmap, FileConnector.getDisconnectedBoxDir(mContext), previousKey);
    }

    /**
     * Saves under the user's current name and deletes the resident file stored under previousKey,
     * so a rename moves the file.
     */
    public boolean saveDisconnectedBoxUser(String reference, User user, String previousKey)
    {
        return saveBoxUser(reference, user, FileConnector.getDisconnectedBoxDir(mContext), previousKey);
    }

    public boolean deleteDisconnectedBoxUser(String reference, User user)
    {
        return deleteBoxUser(reference, user, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Returns null when the box has no settings file; reference and name are not set on the
     * result.
     */
    public BoxDevice getDisconnectedBoxSettings(String reference)
    {
        return getBoxSettings(reference, FileConnector.getDisconnectedBoxDir(mContext));
    }

    public boolean saveDisconnectedBoxSettings(BoxDevice device)
    {
        return saveBoxSettings(device, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Returns the master code decoded from the settings file, a fixed fallback when the slot or
     * file is absent, or null on a read failure.
     */
    public String getDisconnectedBoxMastercode(String reference)
    {
        return getBoxMastercode(reference, FileConnector.getDisconnectedBoxDir(mContext));
    }

    public boolean saveDisconnectedBoxMasterCode(String reference, String code)
    {
        return saveBoxMasterCode(reference, code, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Removes the box files, the residents and the folders that end up empty.
     */
    public boolean deleteDisconnectedBox(String reference)
    {
        return deleteBox(reference, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * A settings list with five or fewer entries lacks the address parts. A null reference, a
     * missing file or a read failure all report false, so no migration is attempted for them.
     */
    public boolean disconnectedBoxAddressNeedsMigration(String reference)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String directory = this.getDisconnectedBoxDir(mContext);
        if(reference == null)
            return false;
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.SETTINGFILE_FILE;
        try {
            Log.v(LOG_TAG, "checking " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> params = (ArrayList<String>) ois.readObject();
                return params.size() <= 5;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Resident addresses of this box as four parts joined by "|", which is the form
     * migrateDisconnectedBoxAddresses accepts.
     */
    public ArrayList<String> getDisconnectedBoxAddresses(String reference)
    {
        if(reference == null)
            return null;
        return getBoxUserAddresses(reference, FileConnector.getDisconnectedBoxDir(mContext));
    }

    /**
     * Appends the four parts of strAddress to the settings list; see migrateBoxAddresses for the
     * format.
     */
    public boolean migrateDisconnectedBoxAddresses(String reference, String strAddress)
    {
        if(reference == null)
            return false;
        String directory = this.getDisconnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.SETTINGFILE_FILE;
        return migrateBoxAddresses(reference, filePath, strAddress);
    }

    /**
     * Copies every resident file from the disconnected box to the connected box with the same
     * reference, creating the connected folders one level at a time. It stops with false at the
     * first failed copy, and the files already copied stay.
     */
    public boolean exportDisconnectedBoxCopyUserFiles(BoxDevice device)
    {
        String sourceDir = this.getDisconnectedBoxDir(mContext) + "/" + "Box-" + device.getReference().replaceAll(" ", "");
        String targetDir = this.getConnectedBoxDir(mContext) + "/" + "Box-" + device.getReference().replaceAll(" ", "");

        try {
            if (!new File(sourceDir).exists())
                return false;

            // mkdir creates one level only, so the parent of the connected area must already
            // exist.
            if (!new File(this.getConnectedBoxDir(mContext)).exists())
                new File( this.getConnectedBoxDir(mContext)).mkdir();

            if (!new File(targetDir).exists())
                new File(targetDir).mkdir();

            String residentSourceDir = sourceDir + "/" + Constants.RESIDENTS_DIR;
            String residentTargetDir = targetDir + "/" + Constants.RESIDENTS_DIR;

            // Check for resident subdirectory
            if(new File(residentSourceDir).exists()) {
                if (!new File(residentTargetDir).exists()) {
                    new File(residentTargetDir).mkdir();
                }

                // Copy all Resident files from source to target
                File residentsDir = new File(residentSourceDir);
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                };
                String[] childresidents = residentsDir.list(filter);
                for (int i = 0; i < childresidents.length; i++) {
                    String fileName = childresidents[i];
                    if (!copyFile(residentSourceDir + "/" + fileName, residentTargetDir + "/" + fileName))
                        return false;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds the share array from the box files, putting empty strings in place of missing files.
     * It writes the array as plain JSON in the box folder, encrypts it into the external share
     * folder, and zips it with the residents into the archive. Entry positions must match what
     * importDisconnectedConfiguration reads by index.
     */
    public boolean saveDisconnectedConfiguration(BoxDevice device)
    {
        String directoryPath = FileConnector.getDisconnectedBoxDir(mContext) + "/Box-" + device.getReference().replaceAll(" ", "");

        try {
            // Opening the archive truncates any previous one with the same name, so after a failed
            // export no older archive is left there.
            FileOutputStream fos = new FileOutputStream(FileConnector.getExternalBoxDir(mContext) + "/" + Constants.SHARECONF_FILE_2SEND);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            ArrayList<String> toShare = new ArrayList<String>();
            // Name and reference come from the device argument, not from the stored box file.
            toShare.add(device.getName());
            toShare.add(device.getReference());

            // Box infos
            String filePath = directoryPath + "/" + Constants.INFOFILE_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> boxInfo = (ArrayList<String>) ois.readObject();
                ois.close();
                fin.close();

                // Seven information entries. A missing file still contributes seven empty strings,
                // which keeps every later index in place.
                toShare.add(boxInfo.get(0));
                toShare.add(boxInfo.get(1));
                toShare.add(boxInfo.get(2));
                toShare.add(boxInfo.get(3));
                toShare.add(boxInfo.get(4));
                toShare.add(boxInfo.get(5));
                toShare.add(boxInfo.get(6));
            } else {
                toShare.add("");
                toShare.add("");
                toShare.add("");
                toShare.add("");
                toShare.add("");
                toShare.add("");
                toShare.add("");
            }

            // Timers, as hexadecimal string
            filePath = directoryPath + "/" + Constants.TIMERCONF_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> tempoConf = (ArrayList<String>) ois.readObject();
                ois.close();
                fin.close();

                // Each timer value is cut to its low eight bits and written as two uppercase hex
                // digits. For example 10, 30, 0 and 5 become "0A1E0005", while a value of 300
                // keeps only 300 & 0xff = 44, written "2C".
                byte[] tempos = {(byte) Integer.parseInt(tempoConf.get(0)),
                        (byte) Integer.parseInt(tempoConf.get(1)), (byte) Integer.parseInt(tempoConf.get(2)),
                        (byte) Integer.parseInt(tempoConf.get(3))};
                String tempoHex = new String();
                for (int i = 0; i < tempos.length; i++) {
                    tempoHex = tempoHex + String.format("%02X", tempos[i] & 0xff);
                }
                toShare.add(tempoHex);
            } else {
                toShare.add("");
            }

            // Relay1File
            filePath = directoryPath + "/" + Constants.RELAY1FILE_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> relay1Codes = (ArrayList<String>) ois.readObject();
                ois.close();
                fin.close();

                // Relay 1 contributes both of its row strings, and relays 2 and 3 one each, at
                // positions 10 to 13.
                toShare.add(relay1Codes.get(0));
                toShare.add(relay1Codes.get(1));
            } else {
                toShare.add("");
                toShare.add("");
            }

            // Relay2File
            filePath = directoryPath + "/" + Constants.RELAY2FILE_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> relay2Codes = (ArrayList<String>) ois.readObject();
                ois.close();
                fin.close();

                toShare.add(relay2Codes.get(0));
            } else {
                toShare.add("");
            }

            // Relay3File
            filePath = directoryPath + "/" + Constants.RELAY3FILE_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> relay3Codes = (ArrayList<String>) ois.readObject();
                ois.close();
                fin.close();

                toShare.add(relay3Codes.get(0));
            } else {
                toShare.add("");
            }

            // Params
            filePath = directoryPath + "/" + Constants.SETTINGFILE_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> paramConf = (ArrayList<String>) ois.readObject();
                ois.close();
                fin.close();

                // Skips the empty first slot and takes the main codes, sound signal, master code
                // slot and terms count. The current share version follows, then the address parts,
                // which are empty when the settings predate them.
                toShare.add(paramConf.get(1));
                toShare.add(paramConf.get(2));
                toShare.add(paramConf.get(3));
                toShare.add(paramConf.get(4));
                toShare.add("" + Constants.BOX_SHARE_FILE_VERSION);
                if (paramConf.size() > 5) {
                    toShare.add(paramConf.get(5));
                    toShare.add(paramConf.get(6));
                    toShare.add(paramConf.get(7));
                    toShare.add(paramConf.get(8));
                } else {
                    toShare.add("");
                    toShare.add("");
                    toShare.add("");
                    toShare.add("");
                }
            } else {
                // Defaults when there is no settings file: three empty values, a terms count of
                // "05", the version and four empty address parts.
                toShare.add("");
                toShare.add("");
                toShare.add("");
                toShare.add("05");
                toShare.add("" + Constants.BOX_SHARE_FILE_VERSION);
                toShare.add("");
                toShare.add("");
                toShare.add("");
                toShare.add("");
            }

            // Relay Labels
            filePath = directoryPath + "/" + Constants.RELAYLABELS_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);

                Hashtable<Integer, String> relayLabels = (Hashtable<Integer, String>) ois.readObject();
                ois.close();
                fin.close();

                // Integer rank keys become strings because JSON object keys are strings; the
                // importer parses them back with Integer.parseInt.
                Hashtable<String, String> relatLabelsInverted = new Hashtable<String, String>();
                for(Integer key : relayLabels.keySet()){
                    int rank = key;
                    relatLabelsInverted.put(""+rank, relayLabels.get(rank));
                }
                toShare.add(new JSONObject(relatLabelsInverted).toString());
            } else {
                toShare.add("");
            }

            // Name of the relays
            filePath = directoryPath + "/" + Constants.NAMERELAYS_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> relays = (ArrayList<String>) ois.readObject();

                ois.close();
                fin.close();

                toShare.add(relays.get(0));
                toShare.add(relays.get(1));
                toShare.add(relays.get(2));
            } else {
                toShare.add("");
                toShare.add("");
                toShare.add("");
            }

            // Array positions: 0-1 name and reference, 2-8 information, 9 timers, 10-13 relay
            // rows, 14-17 settings values, 18 version, 19-22 address, 23 labels JSON, 24-26 relay
            // names.
            JSONArray jsonArray = new JSONArray(toShare);

            // The plain JSON copy stays in the box folder. Only the encrypted form goes into the
            // archive.
            File f = new File(directoryPath + "/" + Constants.SHARECONF_FILE);

            Writer output = new BufferedWriter(new FileWriter(f));
            output.write(jsonArray.toString());
            output.close();

            // encryptFile returns the AES-encrypted bytes as Base64 text. That text is written to
            // the external folder, then streamed from there into the zip.
            String encryptedContent = encryptFile(directoryPath + "/" + Constants.SHARECONF_FILE);
            Writer output2 = new BufferedWriter(new FileWriter(new File(FileConnector.getExternalBoxDir(mContext) + "/" + Constants.SHARECONF_FILE)));
            output2.write(encryptedContent);
            output2.close();

            final int BUFFER = 2048;

            byte data[] = new byte[BUFFER];
            FileInputStream fisEncrypted = new FileInputStream(FileConnector.getExternalBoxDir(mContext) + "/" + Constants.SHARECONF_FILE);
            BufferedInputStream originEncrypted = new BufferedInputStream(fisEncrypted, BUFFER);

            // The entry name has no folder part, which is exactly what the importer's
            // canonical-path filter accepts for the share file.
            zos.putNextEntry(new ZipEntry(Constants.SHARECONF_FILE));
            int count;

            while ((count = originEncrypted.read(data, 0, BUFFER)) != -1) {
                zos.write(data, 0, count);
            }

            // A temporary folder inside the box holds the converted resident files until each one
            // is zipped and deleted.
            String targetDirectoryPath = directoryPath + "/" + Constants.SHARE_RESIDENTS_DIR;
            if (!new File(targetDirectoryPath).exists())
                new File(targetDirectoryPath).mkdir();

            File residentsDir = new File(directoryPath + "/" + Constants.RESIDENTS_DIR);

            if(residentsDir.exists()) {
                String[] childresidents = residentsDir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                });
                for (int i = 0; i < childresidents.length; i++) {
                    String fileName = childresidents[i];
                    String[] fileType = fileName.split("\\.");
                    String extension = fileType[fileType.length - 1];
                    String target = targetDirectoryPath + "/" + fileName;
                    String source = directoryPath + "/" + Constants.RESIDENTS_DIR + "/" + fileName;

                    // Resident data files are turned from serialized lists into JSON and then
                    // encrypted in place, using the same target path for the plain and the
                    // encrypted text. Pictures are copied unchanged.
                    if (extension.equals("cdvi")) {
                        FileInputStream in2 = new FileInputStream(source);
                        ObjectInputStream is = new ObjectInputStream(in2);
                        ArrayList<String> deviceInfo = (ArrayList<String>) is.readObject();
                        JSONArray jsonArray2 = new JSONArray(deviceInfo);
                        is.close();

                        Writer output2File = new BufferedWriter(new FileWriter(new File(target)));
                        output2File.write(jsonArray2.toString());
                        output2File.close();

                        String encryptedContent2 = encryptFile(target);
                        Writer output3 = new BufferedWriter(new FileWriter(new File(target)));
                        output3.write(encryptedContent2);
                        output3.close();
                    }
                    else
                    {
                        // Copy contact picture
                        copyFile(source, target);
                    }
                }

                String[] childresidents2 = new File(targetDirectoryPath).list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                });
                for (int i=0; i < childresidents2.length; i++) {

                    // Compress files
                    String fileName=childresidents2[i];
                    byte data2[] = new byte[BUFFER];
                    FileInputStream fisEncrypted2 = new FileInputStream(targetDirectoryPath + "/" + fileName);
                    BufferedInputStream originEncrypted2 = new BufferedInputStream(fisEncrypted2, BUFFER);
                    // Each file goes in under the residents folder name, the parent the importer's
                    // filter accepts, and is then deleted from the temporary folder.
                    zos.putNextEntry(new ZipEntry(Constants.RESIDENTS_DIR + "/" + fileName));
                    int count2;

                    while ((count2 = originEncrypted2.read(data2, 0, BUFFER)) != -1) {
                        zos.write(data2, 0, count2);
                    }
                    originEncrypted2.close();
                    new File(targetDirectoryPath + "/" + fileName).delete();
                }
                // The temporary folder is removed once it is empty. When the box has no residents
                // folder, the folder created above stays in the box.
                new File(targetDirectoryPath).delete();
            }

            // Closing the zip writes its central directory and closes the file stream beneath it.
            zos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * True only when the box file, the timer file, all three relay files and the settings file
     * exist. The information, labels and names files are not required, and only existence is
     * checked, not content.
     */
    public boolean importIsFull(String reference)
    {
        String boxDir = getDisconnectedBoxDir(mContext) + "/Box-" + reference.replaceAll(" ", "");
        boolean result = false;
        try {
            if (new File(boxDir + "/" +Constants.BOXFILE_FILE).exists()==true &&
                    new File(boxDir + "/" +Constants.TIMERCONF_FILE).exists()==true &&
                    new File(boxDir + "/" +Constants.RELAY1FILE_FILE).exists()==true &&
                    new File(boxDir + "/" +Constants.RELAY2FILE_FILE).exists()==true &&
                    new File(boxDir + "/" +Constants.RELAY3FILE_FILE).exists()==true &&
                    new File(boxDir + "/" +Constants.SETTINGFILE_FILE).exists()==true)
                result = true;
        } catch (Exception e) {
            Log.e("FileConnector", e.getMessage());
            return false;
        }
        return result;
    }

    /*
    *   Connected Box files
    *
    * */

    public static String getConnectedBoxDir(Context context)
    {
        // Private area for boxes handled over a live connection; as with the other areas, it is
        // not created here.
        return context.getFilesDir() + "/" + Constants.CDVI_DIR + "/" + Constants.CONNECTEDBOX_DIR;
    }

    /**
     * Unlike most lookups here, the reference is used with its spaces, so it must match the folder
     * name exactly. Returns "" when no name file exists and null when reading fails.
     */
    public String getConnectedBoxName(String reference)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String directory = this.getConnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference + "/" + Constants.NAMEBOX_FILE;
        String devName = null;
        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();
                devName = device.get(0);
            }
            else
            {
                return "";
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return devName;
    }

    /**
     * True when no master code file has been written for the connected box yet, and also when the
     * check itself throws.
     */
    public boolean getConnectedBoxISFirstauth(String reference)
    {
        String directory = this.getConnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference + "/" + Constants.MASTERCODE_FILE;

        try {
            Log.v(LOG_TAG, "searching " + filePath);
            return !(new File(filePath).exists()==true);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return true;
        }
    }

    /**
     * Creates the box folder if needed. When no master code file exists, it writes one holding a
     * fixed default code and returns that same default, so later calls read the value from the
     * file. Returns null on any failure.
     */
    public String getConnectedBoxMastercode(String reference)
    {
        String directory = this.getConnectedBoxDir(mContext);
        String directoryPath = directory + "/" + "Box-" + reference;

        try {
            Log.v(LOG_TAG, "loading " + directoryPath);
            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            FileInputStream fin;
            ObjectInputStream ois;
            String filePath = directoryPath + "/" + Constants.MASTERCODE_FILE;

            // The connected master code file holds the code as typed, in a one-entry list, unlike
            // the settings file, which stores a "0" before each digit.
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();
                return device.get(0);
            }
            else
            {
                // Create masterCodefile with factory mastercode if not exist
                ArrayList<String>infoMasterCode = new ArrayList<String>();
                infoMasterCode.add("12345");

                FileOutputStream fout = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                oos.writeObject(infoMasterCode);
                Log.v(LOG_TAG, filePath + " file saved");
                oos.flush();
                oos.close();
                fout.close();
                return "12345";
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Reads one name from the three-entry relay names file. A codeRelayNumber outside 1 to 3
     * throws inside the try and yields null; a missing file yields "".
     */
    public String getConnectedBoxRelayCodeName(String reference, int codeRelayNumber)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String directory = getConnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference + "/" + Constants.NAMERELAYS_FILE;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();
                return device.get(codeRelayNumber - 1);
            }
            else
            {
                return "";
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Connected boxes skip the needs-attention check in getBoxUsers, because that check only runs
     * for other base folders.
     */
    public ArrayList<User> getConnectedBoxUsers(String reference)
    {
        return getBoxUsers(reference, FileConnector.getConnectedBoxDir(mContext));
    }

    public User getConnectedBoxUser(String reference, String key)
    {
        return getBoxUser(reference, key, FileConnector.getConnectedBoxDir(mContext));
    }

    public Bitmap getConnectedBoxUserPicture(String reference, String key)
    {
        return getBoxUserPicture(reference, key, FileConnector.getConnectedBoxDir(mContext));
    }

    public boolean saveConnectedBoxUserPicture(String reference, User user, Bitmap bitmap, String previousKey)
    {
        return saveBoxUserPicture(reference, user, bitmap, FileConnector.getConnectedBoxDir(mContext), previousKey);
    }

    public boolean saveConnectedlBoxUser(String reference, User user, String previousKey)
    {
        return saveBoxUser(reference, user, FileConnector.getConnectedBoxDir(mContext), previousKey);
    }

    public boolean deleteConnectedlBoxUser(String reference, User user)
    {
        return deleteBoxUser(reference, user, FileConnector.getConnectedBoxDir(mContext));
    }

    /**
     * The connected name file holds the name at 0 and, once migrated, street, zip code, city and
     * country at 1 to 4. A missing file yields a device with a fixed default name, and a read
     * failure before the device is built yields null.
     */
    public BoxDevice getConnectedBoxInfo(String reference)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String directory = this.getConnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.NAMEBOX_FILE;
        BoxDevice dev = null;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();
                dev = new BoxDevice(device.get(0), reference);
                if (device.size() > 1)
                {
                    dev.setStreet(device.get(1));
                    dev.setZipCode(device.get(2));
                    dev.setCity(device.get(3));
                    dev.setCountry(device.get(4));
                }
                Log.v(LOG_TAG, "device read : " + dev.toString());
                ois.close();
            }
            else
            {
                return new BoxDevice("CDVI Box", reference);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return dev;
    }

    /**
     * A name file with a single entry predates the address parts. migrateConnectedBoxAddresses
     * appends them at 1 to 4, the positions getConnectedBoxInfo reads.
     */
    public boolean connectedBoxAddressNeedsMigration(String reference)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String directory = this.getConnectedBoxDir(mContext);
        if(reference == null)
            return false;
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.NAMEBOX_FILE;
        try {
            Log.v(LOG_TAG, "checking " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> params = (ArrayList<String>) ois.readObject();
                return params.size() <= 1;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    public ArrayList<String> getConnectedBoxAddresses(String reference)
    {
        if(reference == null)
            return null;
        return getBoxUserAddresses(reference, FileConnector.getConnectedBoxDir(mContext));
    }

    public boolean migrateConnectedBoxAddresses(String reference, String strAddress)
    {
        if(reference == null)
            return false;
        String directory = this.getConnectedBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.NAMEBOX_FILE;
        return migrateBoxAddresses(reference, filePath, strAddress);
    }

    /**
     * Rewrites the whole name file with the name and four address parts, so the result never
     * reports as needing migration.
     */
    public boolean saveConnectedBoxInfo(BoxDevice device)
    {
        String directoryPath = FileConnector.getConnectedBoxDir(mContext) + "/Box-" + device.getReference().replaceAll(" ", "");

        try {
            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            String filePath = directoryPath + "/" + Constants.NAMEBOX_FILE;
            // Name
            ArrayList<String> deviceName = new ArrayList<String>();

            deviceName.add(device.getName());
            deviceName.add(device.getStreet());
            deviceName.add(device.getZipCode());
            deviceName.add(device.getCity());
            deviceName.add(device.getCountry());

            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(deviceName);
            Log.v(LOG_TAG, filePath + " file saved");
            oos.flush();
            oos.close();
            fout.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Replaces one of the three relay names and keeps the other two; without an existing file, the
     * other two are empty strings. A number outside 1 to 3 rewrites the file with all names
     * unchanged. The box folder must exist.
     */
    public boolean saveConnectedBoxCodeRelayName(String reference, int codeRelayNumber, String name)
    {
        String directoryPath = FileConnector.getConnectedBoxDir(mContext) + "/Box-" + reference.replaceAll(" ", "");
        try {
            String filePath = directoryPath + "/" + Constants.NAMERELAYS_FILE;

            ArrayList<String> relayNames = new ArrayList<String>();
            FileInputStream fin;
            ObjectInputStream ois;
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> names = (ArrayList<String>) ois.readObject();
                if (codeRelayNumber == 1)
                    relayNames.add(name);
                else
                    relayNames.add(names.get(0));

                if (codeRelayNumber == 2)
                    relayNames.add(name);
                else
                    relayNames.add(names.get(1));

                if (codeRelayNumber == 3)
                    relayNames.add(name);
                else
                    relayNames.add(names.get(2));
            }
            else
            {
                if (codeRelayNumber == 1)
                    relayNames.add(name);
                else
                    relayNames.add("");

                if (codeRelayNumber == 2)
                    relayNames.add(name);
                else
                    relayNames.add("");

                if (codeRelayNumber == 3)
                    relayNames.add(name);
                else
                    relayNames.add("");

            }
            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(relayNames);
            Log.v(LOG_TAG, filePath + " file saved");

            oos.flush();
            oos.close();
            fout.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Labels are keyed by the code's rank. A null label leaves the file untouched, an empty label
     * removes the rank, and any other label replaces it. Failures here return false without being
     * logged.
     */
    public boolean saveConnectedBoxCodeRelayLabel(String reference, RelayCode code)
    {
        String directoryPath = FileConnector.getConnectedBoxDir(mContext) + "/Box-" + reference.replaceAll(" ", "");
        try {
            String filePath = directoryPath + "/" + Constants.RELAYLABELS_FILE;

           Hashtable<Integer, String> relayLabels = new Hashtable<Integer, String>();

            if (code.getLabel() != null) {
                FileInputStream fin;
                ObjectInputStream ois;
                if (new File(filePath).exists()==true) {
                    fin = new FileInputStream(filePath);
                    ois = new ObjectInputStream(fin);
                    relayLabels = (Hashtable<Integer, String>) ois.readObject();
                }

                if (code.getLabel().length() > 0)
                    relayLabels.put(code.getRank(), code.getLabel());
                else
                    relayLabels.remove(code.getRank());

                FileOutputStream fout = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                oos.writeObject(relayLabels);
                Log.v(LOG_TAG, filePath + " file saved");

                oos.flush();
                oos.close();
                fout.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Stores the code as given in a one-entry list; getConnectedBoxMastercode reads it back from
     * index 0. The box folder must exist.
     */
    public boolean saveConnectedBoxMasterCode(String reference, String code)
    {
        if(reference == null)
            return false;

        String directoryPath = FileConnector.getConnectedBoxDir(mContext) + "/Box-" + reference.replaceAll(" ", "");
        String masterCodeFile = directoryPath + "/" + Constants.MASTERCODE_FILE;

        try {
            // Mastercode
            ArrayList<String>infoMasterCode = new ArrayList<String>();
            infoMasterCode.add(code);

            FileOutputStream fout = new FileOutputStream(masterCodeFile);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(infoMasterCode);
            Log.v(LOG_TAG, masterCodeFile + " file saved");
            oos.flush();
            oos.close();
            fout.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Copies a connected box into the disconnected area: the resident files, name file, relay
     * names and labels, then a fresh box file built from the device. Relay, timer and settings
     * files are not copied here.
     */
    public boolean importConnectedBoxCopyFiles(BoxDevice device)
    {
        String sourceDir = this.getConnectedBoxDir(mContext) + "/" + "Box-" + device.getReference().replaceAll(" ", "");
        String targetDir = this.getDisconnectedBoxDir(mContext) + "/" + "Box-" + device.getReference().replaceAll(" ", "");

        try {
            if (!new File(sourceDir).exists())
                return false;

            // Each level is made with mkdir in turn, so the parent of both areas must already
            // exist.
            if (!new File(this.getConnectedBoxDir(mContext)).exists())
                new File( this.getConnectedBoxDir(mContext)).mkdir();

            if (!new File(this.getDisconnectedBoxDir(mContext)).exists())
                new File(this.getDisconnectedBoxDir(mContext)).mkdir();

            if (!new File(targetDir).exists())
                new File(targetDir).mkdir();

            String residentSourceDir = sourceDir + "/" + Constants.RESIDENTS_DIR;
            String residentTargetDir = targetDir + "/" + Constants.RESIDENTS_DIR;

            // Check for resident subdirectory
            if(new File(residentSourceDir).exists()) {
                if (!new File(residentTargetDir).exists()) {
                    new File(residentTargetDir).mkdir();
                }

                // Copy all Resident files from source to target
                File residentsDir = new File(residentSourceDir);
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                };
                String[] childresidents = residentsDir.list(filter);
                for (int i = 0; i < childresidents.length; i++) {
                    String fileName = childresidents[i];
                    // The first failed resident copy returns false. The copies of the name, names
                    // and labels files below ignore their results.
                    if (!copyFile(residentSourceDir + "/" + fileName, residentTargetDir + "/" + fileName))
                        return false;
                }
            }

            // Copy Box name file
            if(new File(sourceDir + "/" + Constants.NAMEBOX_FILE).exists()) {
                copyFile(sourceDir + "/" + Constants.NAMEBOX_FILE, targetDir + "/" + Constants.NAMEBOX_FILE);
            }

            // Copy relay names
            if(new File(sourceDir + "/" + Constants.NAMERELAYS_FILE).exists()) {
                copyFile(sourceDir + "/" + Constants.NAMERELAYS_FILE, targetDir + "/" + Constants.NAMERELAYS_FILE);
            }

            // Copy relay labels
            if(new File(sourceDir + "/" + Constants.RELAYLABELS_FILE).exists()) {
                copyFile(sourceDir + "/" + Constants.RELAYLABELS_FILE, targetDir + "/" + Constants.RELAYLABELS_FILE);
            }

            // Create new fileconf
            String filePath = targetDir + "/" + Constants.BOXFILE_FILE;
            if(new File(filePath).exists()) {
                new File(filePath).delete();
            }
            ArrayList<String> infoDevice = new ArrayList<String>();
            // Spaces in the name become underscores; getDisconnectedBoxList turns them back into
            // spaces when listing.
            infoDevice.add(device.getName().replaceAll(" ", "_"));
            infoDevice.add(device.getReference());

            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(infoDevice);
            Log.v(LOG_TAG, filePath + " file saved");
            oos.flush();
            oos.close();
            fout.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Copies relay names, labels and the box file from the disconnected to the connected folder,
     * the box file landing under the connected name file's name. When disconnected settings exist,
     * the name file is then rewritten from the stored box name and the settings address. Copy
     * results are ignored and nothing is returned.
     */
    public void exportDisconnectedBoxCopyFiles(BoxDevice device)
    {
        String connectedBoxDir = this.getConnectedBoxDir(mContext) + "/Box-" + device.getReference().replaceAll(" ", "");
        String disconnectedBoxDir = this.getDisconnectedBoxDir(mContext) + "/Box-" + device.getReference().replaceAll(" ", "");

        // Copy relay names
        if(new File(disconnectedBoxDir + "/" + Constants.NAMERELAYS_FILE).exists()) {
            copyFile(disconnectedBoxDir + "/" + Constants.NAMERELAYS_FILE, connectedBoxDir + "/" + Constants.NAMERELAYS_FILE);
        }

        // Copy relay labels
        if(new File(disconnectedBoxDir + "/" + Constants.RELAYLABELS_FILE).exists()) {
            copyFile(disconnectedBoxDir + "/" + Constants.RELAYLABELS_FILE, connectedBoxDir + "/" + Constants.RELAYLABELS_FILE);
        }

        // Copy name
        if(new File(disconnectedBoxDir + "/" + Constants.BOXFILE_FILE).exists()) {
            // The box file holds name and reference, so until the rewrite below, the connected
            // name file's second entry is the reference.
            copyFile(disconnectedBoxDir + "/" + Constants.BOXFILE_FILE, connectedBoxDir + "/" + Constants.NAMEBOX_FILE);
        }

        // Copy Address
        BoxDevice boxSettings = this.getDisconnectedBoxSettings(device.getReference());
        if (boxSettings != null) {
            // This overwrites the caller's device name and address before saving, so the caller's
            // object also holds the stored values afterwards.
            device.setName(this.getDisconnectedBoxInfo(device.getReference()).getName());
            device.setStreet(boxSettings.getStreet());
            device.setZipCode(boxSettings.getZipCode());
            device.setCity(boxSettings.getCity());
            device.setCountry(boxSettings.getCountry());
            this.saveConnectedBoxInfo(device);
        }
    }

    /**
     * The caller supplies the leading share entries in toShare, which is modified in place. This
     * method appends the relay labels JSON and the three relay names, so toShare must already hold
     * every entry that precedes them in the layout importDisconnectedConfiguration reads. It then
     * encrypts and zips as saveDisconnectedConfiguration does, and returns false for a null list.
     */
    public boolean saveConnectedConfiguration(String reference, ArrayList<String> toShare)
    {
        if (toShare == null)
            return false;

        String directoryPath = FileConnector.getConnectedBoxDir(mContext) + "/Box-" + reference.replaceAll(" ", "");

        try {
            // Opening the archive truncates any previous archive of the same name in the external
            // share folder.
            FileOutputStream fos = new FileOutputStream(FileConnector.getExternalBoxDir(mContext) + "/" + Constants.SHARECONF_FILE_2SEND);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            // Relay Labels
            String filePath = directoryPath + "/" + Constants.RELAYLABELS_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);

                Hashtable<Integer, String> relayLabels = (Hashtable<Integer, String>) ois.readObject();
                ois.close();
                fin.close();

                Hashtable<String, String> relatLabelsInverted = new Hashtable<String, String>();
                for(Integer key : relayLabels.keySet()){
                    int rank = key;
                    relatLabelsInverted.put(""+rank, relayLabels.get(rank));
                }
                toShare.add(new JSONObject(relatLabelsInverted).toString());
            } else {
                toShare.add("");
            }

            // Name of the relays
            filePath = directoryPath + "/" + Constants.NAMERELAYS_FILE;
            if (new File(filePath).exists()) {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> relays = (ArrayList<String>) ois.readObject();

                ois.close();
                fin.close();

                toShare.add(relays.get(0));
                toShare.add(relays.get(1));
                toShare.add(relays.get(2));
            } else {
                toShare.add("");
                toShare.add("");
                toShare.add("");
            }

            // The labels JSON and the names are appended last, after the entries the caller placed
            // in toShare.
            JSONArray jsonArray = new JSONArray(toShare);

            String filePath2;

            File f = new File(directoryPath + "/" + Constants.SHARECONF_FILE);

            Writer output = new BufferedWriter(new FileWriter(f));
            output.write(jsonArray.toString());
            output.close();

            filePath2 = directoryPath + "/" + Constants.SHARECONF_FILE;

            String encryptedContent = encryptFile(filePath2);
            Writer output2 = new BufferedWriter(new FileWriter(new File(FileConnector.getExternalBoxDir(mContext) + "/" + Constants.SHARECONF_FILE)));
            output2.write(encryptedContent);
            output2.close();

            final int BUFFER = 2048;

            byte data[] = new byte[BUFFER];
            String unmodifiedFilePath = FileConnector.getExternalBoxDir(mContext) + "/" + Constants.SHARECONF_FILE;
            FileInputStream fisEncrypted = new FileInputStream(unmodifiedFilePath);
            BufferedInputStream originEncrypted = new BufferedInputStream(fisEncrypted, BUFFER);

            ZipEntry entry = new ZipEntry(Constants.SHARECONF_FILE);
            zos.putNextEntry(entry);
            int count;

            while ((count = originEncrypted.read(data, 0, BUFFER)) != -1) {
                zos.write(data, 0, count);
            }

            String targetDirectoryPath = directoryPath + "/" + Constants.SHARE_RESIDENTS_DIR;
           // Leftover files from an earlier run are deleted first, so only this run's residents
           // are zipped.
           if (!new File(targetDirectoryPath).exists())
                new File(targetDirectoryPath).mkdir();
            else
            {
                // Directory exists, so delete files from it
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                };
                String[] children = new File(targetDirectoryPath).list(filter);
                for (int i=0; i < children.length; i++) {
                    String fileName = children[i];
                    new File(targetDirectoryPath + "/" + fileName).delete();

                }
            }
            File residentsDir = new File(directoryPath+ "/" + Constants.RESIDENTS_DIR);

            if(residentsDir.exists()) {
                String[] childresidents = residentsDir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                });
                for (int i = 0; i < childresidents.length; i++) {
                    String fileName = childresidents[i];
                    String[] fileType = fileName.split("\\.");
                    String extension = fileType[fileType.length - 1];
                    String target = targetDirectoryPath + "/" + fileName;
                    String source = directoryPath + "/" + Constants.RESIDENTS_DIR + "/" + fileName;

                    // Resident data files are converted to JSON and encrypted in place at the
                    // target; pictures are copied as they are.
                    if (extension.equals("cdvi")) {
                        FileInputStream in2 = new FileInputStream(source);
                        ObjectInputStream is = new ObjectInputStream(in2);
                        ArrayList<String> deviceInfo = (ArrayList<String>) is.readObject();
                        JSONArray jsonArray2 = new JSONArray(deviceInfo);
                        is.close();

                        File f2 = new File(target);

                        Writer output2File = new BufferedWriter(new FileWriter(f2));
                        output2File.write(jsonArray2.toString());
                        output2File.close();

                        String filePath3 = target;

                        String encryptedContent2 = encryptFile(filePath3);
                        Writer output3 = new BufferedWriter(new FileWriter(new File(target)));
                        output3.write(encryptedContent2);
                        output3.close();
                    }
                    else
                    {
                        // Copy contact picture
                        copyFile(source, target);
                    }
                }

                File residentsDir2 = new File(targetDirectoryPath);

                String[] childresidents2 = residentsDir2.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                });
                for (int i=0; i < childresidents2.length; i++) {

                    // Compress files
                    String fileName=childresidents2[i];
                    byte data2[] = new byte[BUFFER];
                    FileInputStream fisEncrypted2 = new FileInputStream(targetDirectoryPath + "/" + fileName);
                    BufferedInputStream originEncrypted2 = new BufferedInputStream(fisEncrypted2, BUFFER);
                    // The residents folder name inside the zip is the parent that the importer's
                    // filter accepts.
                    ZipEntry entry2 = new ZipEntry(Constants.RESIDENTS_DIR + "/" + fileName);
                    zos.putNextEntry(entry2);
                    int count2;

                    while ((count2 = originEncrypted2.read(data2, 0, BUFFER)) != -1) {
                        zos.write(data2, 0, count2);
                    }
                    originEncrypted2.close();
                    new File(targetDirectoryPath + "/" + fileName).delete();
                }
                new File(targetDirectoryPath).delete();
            }

            // Closing writes the zip's central directory; the archive is complete only after this
            // line.
            zos.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Deletes the master code, name and relay names files, then every resident file. Once one
     * delete fails, the later files are left alone and false is returned. Folders and other files,
     * such as the relay labels, stay. The reference is used with its spaces.
     */
    public boolean deleteConnectedBox(String reference)
    {
        String directoryPath = FileConnector.getConnectedBoxDir(mContext) + "/Box-" + reference;
        boolean deleted = true;
        try {
            Log.v(LOG_TAG, "delete " + directoryPath);

            // Mastercode
            if(new File(directoryPath + "/" + Constants.MASTERCODE_FILE).exists()) {
                if (!new File(directoryPath + "/" + Constants.MASTERCODE_FILE).delete())
                    deleted = false;
            }

            // Name
            if(new File(directoryPath + "/" + Constants.NAMEBOX_FILE).exists()) {
                // The !deleted test short-circuits, so after a failure the delete call on the
                // right is never made.
                if (!deleted || !new File(directoryPath + "/" + Constants.NAMEBOX_FILE).delete())
                    deleted = false;
            }

            // Name Relay
            if(new File(directoryPath + "/" + Constants.NAMERELAYS_FILE).exists()) {
                if (!deleted || !new File(directoryPath + "/" + Constants.NAMERELAYS_FILE).delete())
                    deleted = false;
            }

            String directoryPathResidents = directoryPath + "/" + Constants.RESIDENTS_DIR;

            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return new File(dir, name).isFile();
                }
            };
            String[] children = new File(directoryPathResidents).list(filter);
            // With no residents folder, the result of the three file deletes above is returned.
            if (children == null)
                return deleted;
            for (int i=0; i < children.length; i++) {
                String fileName = children[i];
                if (!deleted || !new File(directoryPathResidents + "/" + fileName).delete())
                    deleted = false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return deleted;
    }

    /*
    *   Virtual box files
    *
    * */

    public static String getNewVirtualBoxDir(Context context)
    {
        // Private area for virtual boxes, listed by getVirtualBoxList through their NEWBOX_FILE.
        return context.getFilesDir() + "/" + Constants.CDVI_DIR + "/" + Constants.VIRTUALBOX_DIR;
    }

    /**
     * Builds references from a fixed prefix, a random number from 1 to 74 written without padding,
     * and a "C" suffix. It retries while a folder named "Box-" plus that reference already exists.
     * If the area folder is missing, children is null, the check throws, the loop breaks and the
     * first candidate is returned.
     */
    public String getNewVirtualBoxReference()
    {
        // Get All Box dir
        String directory = this.getNewVirtualBoxDir(mContext);
        String[] children = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });

        String reference = null;
        boolean exist = true;

        while (exist == true) {
            try {
                reference = "BX" + "09875" + "F76" + "43B0" + "C5" + (new Random().nextInt(74) + 1) + "C";

                // Assumes the candidate is free until a folder with the same name is found in the
                // listing.
                exist = false;
                for (int i = 0; i < children.length; i++) {
                    Log.v(LOG_TAG, children[i]);
                    if (children[i].equals("Box-" + reference)) {
                        exist = true;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
                break;
            }

        }
        return reference;
    }

    /**
     * Reads each subfolder's NEWBOX_FILE as a list holding name and reference. As in the
     * disconnected list, one read failure ends the scan with the boxes read so far.
     */
    public ArrayList<BoxDevice> getVirtualBoxList()
    {
        ArrayList<BoxDevice> mBoxList = new ArrayList<BoxDevice>();

        // Get All Box dir
        String directory = this.getNewVirtualBoxDir(mContext);
        String[] children = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        Log.v(LOG_TAG, Arrays.toString(children));
        try {
            for (int i=0; i<children.length; i++)
            {
                String filePath = directory + "/" + children[i] + "/" + Constants.NEWBOX_FILE;
                Log.v(LOG_TAG, "loading "+ filePath);
                if (new File(filePath).exists()==true)
                {
                    FileInputStream fin = new FileInputStream(filePath);
                    ObjectInputStream ois = new ObjectInputStream(fin);
                    ArrayList<String> device = (ArrayList<String>) ois.readObject();
                    BoxDevice dev = new BoxDevice(device.get(0), device.get(1) );
                    Log.v(LOG_TAG, "device read : " + dev.toString());
                    mBoxList.add(dev);

                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
        return mBoxList;
    }

    /**
     * Besides checking, this creates a default five-entry settings list when the file is missing
     * and reports false for it; that write needs the box folder to exist.
     */
    public boolean virtualBoxAddressNeedsMigration(String reference)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String directory = this.getNewVirtualBoxDir(mContext);
        if(reference == null)
            return false;
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.SETTINGFILE_FILE;
        try {
            Log.v(LOG_TAG, "checking " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> params = (ArrayList<String>) ois.readObject();
                ois.close();
                fin.close();
                return params.size() <= 5;
            }
            else
            {
                // The defaults hold an empty first slot, main codes, sound signal, master code
                // slot and terms count, without address parts.
                FileOutputStream fout = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                ArrayList<String> params = new ArrayList<String>();
                params.add("");
                params.add("AB1345");
                params.add("01");
                params.add("0102030405");
                params.add("05");
                oos.writeObject(params);
                oos.close();
                fout.close();
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Addresses of the virtual box's residents, as four parts joined by "|".
     */
    public ArrayList<String> getVirtualBoxAddresses(String reference)
    {
        if(reference == null)
            return null;
        return getBoxUserAddresses(reference, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public boolean migrateVirtualBoxAddresses(String reference, String strAddress)
    {
        if(reference == null)
            return false;
        String directory = this.getNewVirtualBoxDir(mContext);
        String filePath = directory + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.SETTINGFILE_FILE;
        return migrateBoxAddresses(reference, filePath, strAddress);
    }

    /**
     * Serializes the BoxDevice object as a whole into NEWBOX_FILE. ObjectOutputStream needs
     * BoxDevice to be Serializable; otherwise the write throws and false is returned.
     */
    public boolean saveVirtualBoxDevice(BoxDevice device)
    {
        String directoryPath = FileConnector.getNewVirtualBoxDir(mContext) + "/Box-" + device.getReference().replaceAll(" ", "");

        try {
            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            String filePath = directoryPath + "/" + Constants.NEWBOX_FILE;

            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(device);
            Log.v(LOG_TAG, filePath + " file saved");
            oos.flush();
            oos.close();
            fout.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    public boolean deleteVirtualBox(String reference)
    {
        return deleteBox(reference, FileConnector.getNewVirtualBoxDir(mContext));
    }

    /**
     * Reads NEWBOX_FILE as a two-entry name and reference list.
     */
    public BoxDevice getVirtualBoxInfo(String reference)
    {
        return getBoxInfo(reference, FileConnector.getNewVirtualBoxDir(mContext), Constants.NEWBOX_FILE);
    }

    public boolean saveVirtualBoxTimers(BoxDevice device)
    {
        return saveBoxTimers(device, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public BoxDevice getVirtualBoxTimers(String reference)
    {
        return getBoxTimers(reference, FileConnector.getNewVirtualBoxDir(mContext));
    }

    /**
     * Writes NEWBOX_FILE as a two-entry name and reference list, the form getVirtualBoxList and
     * getVirtualBoxInfo read.
     */
    public boolean saveVirtualBoxInfo(BoxDevice device)
    {
        return saveBoxInfo(device, FileConnector.getNewVirtualBoxDir(mContext), Constants.NEWBOX_FILE);
    }

    public String getVirtualBoxRelayCodeName(String reference, int codeRelayNumber)
    {
        return getBoxRelayCodeName(reference, codeRelayNumber, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public ArrayList<String> getVirtualBoxRelayAvailableRows(String reference, int codeRelayNumber)
    {
        return getBoxRelayAvailableRows(reference, codeRelayNumber, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public boolean saveVirtualBoxCodeRelay(String reference, int codeRelayNumber, RelayCode code)
    {
        return saveBoxCodeRelay(reference, codeRelayNumber, code, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public boolean deleteVirtualBoxCodeRelay(String reference, int codeRelayNumber, RelayCode code)
    {
        return deleteBoxCodeRelay(reference, codeRelayNumber, code, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public ArrayList<RelayCode> getVirtualBoxRelayCodes(String reference, int codeRelayNumber)
    {
        return getBoxRelayCodes(reference, codeRelayNumber, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public boolean checkVirtualBoxCodeUnicity(String reference, String code)
    {
        return checkCodeUnicity(reference, code, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public ArrayList<User> getVirtualBoxUsers(String reference)
    {
        return getBoxUsers(reference, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public User getVirtualBoxUser(String reference, String key)
    {
        return getBoxUser(reference, key, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public Bitmap getVirtualBoxUserPicture(String reference, String key)
    {
        return getBoxUserPicture(reference, key, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public boolean saveVirtualBoxUserPicture(String reference, User user, Bitmap bitmap, String previousKey)
    {
        return saveBoxUserPicture(reference, user, bitmap, FileConnector.getNewVirtualBoxDir(mContext), previousKey);
    }

    public boolean saveVirtualBoxUser(String reference, User user, String previousKey)
    {
        return saveBoxUser(reference, user, FileConnector.getNewVirtualBoxDir(mContext), previousKey);
    }

    public boolean deleteVirtualBoxUser(String reference, User user)
    {
        return deleteBoxUser(reference, user, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public BoxDevice getVirtualBoxSettings(String reference)
    {
        return getBoxSettings(reference, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public boolean saveVirtualBoxSettings(BoxDevice device)
    {
        return saveBoxSettings(device, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public String getVirtualBoxMastercode(String reference)
    {
        return getBoxMastercode(reference, FileConnector.getNewVirtualBoxDir(mContext));
    }

    public boolean saveVirtualBoxMasterCode(String reference, String code)
    {
        return saveBoxMasterCode(reference, code, FileConnector.getNewVirtualBoxDir(mContext));
    }

    /*
    *   General Box functions
    *
    * */

    public boolean deleteBox(String reference, String baseDir)
    {
        // Deletes the plain files of the box folder, then the residents folder's files and that
        // folder, then the box folder. Individual delete results are not checked: true only means
        // no exception was thrown, and a folder that still holds other subfolders stays.
        String directoryPath = baseDir + "/Box-" + reference.replaceAll(" ", "");
        try {

            File fileList = new File(directoryPath);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return new File(dir, name).isFile();
                }
            };
            // list returns null for a missing box folder; fileNames.length then throws and the
            // method returns false.
            String[] fileNames = fileList.list(filter);
            for (int i=0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                File file = new File(directoryPath + "/" + fileName);
                if (file.exists())
                    file.delete();
            }

            // Remove Resident files
            String directoryPathResidents = directoryPath + "/" + Constants.RESIDENTS_DIR;
            if (new File(directoryPathResidents).exists()) {
                File residentList = new File(directoryPathResidents);
                FilenameFilter filter2 = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                };
                String[] children = residentList.list(filter2);
                for (int i = 0; i < children.length; i++) {
                    String fileName = children[i];
                    File file = new File(directoryPathResidents + "/" + fileName);
                    if (file.exists())
                        file.delete();
                }
                new File(directoryPathResidents).delete();
            }

            new File(directoryPath).delete();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds one User per resident data file. For boxes outside the connected area, each user is
     * flagged when a non-empty relay code is missing from that relay's stored rows. Returns null
     * for a null base folder, and an empty list for a null reference or a missing residents
     * folder.
     */
    public ArrayList<User> getBoxUsers(String reference, String baseDir)
    {
        if(baseDir == null)
            return null;
        ArrayList<User> mUserList = new ArrayList<User>();

        // The needs-attention flag below is computed only when baseDir differs from the connected
        // area.
        boolean isConnectedBox = baseDir.equals(getConnectedBoxDir(mContext));
        // Each relay is loaded once for all users; getBoxRelayCodes creates any relay file that is
        // missing, with all-zero rows.
        Hashtable<String, RelayCode> relay1Codes = getBoxRelayCodesAsHastable(reference, 1, baseDir);
        Hashtable<String, RelayCode> relay2Codes = getBoxRelayCodesAsHastable(reference, 2, baseDir);
        Hashtable<String, RelayCode> relay3Codes = getBoxRelayCodesAsHastable(reference, 3, baseDir);

        // Get All residents
        if(reference == null) {
            Log.e(LOG_TAG, "getBoxUsers : reference is null");
            return mUserList;
        }
        String directory = baseDir + "/Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        String[] children = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                // Only names ending in the data extension are residents, so pictures in the same
                // folder are skipped.
                return new File(current, name).isFile() && name.endsWith("cdvi");
            }
        });

        if(children == null)
            return mUserList;
        Log.v(LOG_TAG, Arrays.toString(children));
        try {
            for (int i=0; i<children.length; i++)
            {
                String filePath = directory + "/" + children[i];
                Log.v(LOG_TAG, "loading "+ filePath);
                if (new File(filePath).exists()==true)
                {
                    FileInputStream fin = new FileInputStream(filePath);
                    ObjectInputStream ois = new ObjectInputStream(fin);
                    ArrayList<String> userInfo = (ArrayList<String>) ois.readObject();

                    // Element 1 (last name, as saveBoxUser writes it) is passed first and element
                    // 0 (first name) second. Relay ranks are -1 because resident files store no
                    // rank.
                    User user = new User(userInfo.get(1), userInfo.get(0));
                    user.setRelai1( new RelayCode(-1,userInfo.get(2) , userInfo.get(3) ));
                    user.setRelai2( new RelayCode(-1,userInfo.get(4) , userInfo.get(5) ));
                    user.setRelai3( new RelayCode(-1,userInfo.get(6) , userInfo.get(7) ));
                    // Only files with 21 or more entries carry the shared flag at index 20, where
                    // "1" means shared.
                    if(userInfo.size() > 20){
                        user.setShared(userInfo.get(20).equals("1"));
                    }
                    if (!isConnectedBox) {
                        // Flagged when a non-empty code at 3, 5 or 7 is not a key among its
                        // relay's decoded codes. With a terms count of "04" rows decode to four
                        // digits, so a stored code matches only if it has four digits too.
                        user.setNeedsAttention((userInfo.get(3).length() > 0 && relay1Codes != null && !relay1Codes.containsKey(userInfo.get(3))) ||
                        (userInfo.get(5).length() > 0 && relay2Codes != null && !relay2Codes.containsKey(userInfo.get(5))) ||
                                (userInfo.get(7).length() > 0 && relay3Codes != null && !relay3Codes.containsKey(userInfo.get(7))));
                    }
                    mUserList.add(user);
                    ois.close();
                }

            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
        return mUserList;
    }

    /**
     * Loads the resident file named after key. Returns null when it is missing, unreadable, or
     * saved under another reference at element 15. Relay labels at 17 to 19 are used when the file
     * has them.
     */
    public User getBoxUser(String reference, String key, String baseDir)
    {
        User userInfo = null;
        String directory = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        String filePath = directory + "/" + Constants.CONTACTINFO_PREFIX + key + ".cdvi";

        try {
            if (new File(filePath).exists()==true)
            {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> userInfos = (ArrayList<String>) ois.readObject();
                if (userInfos == null)
                    return null;

                // The reference must match exactly, spaces included, as saveBoxUser stored it.
                if( !userInfos.get(15).equals(reference))
                    return null;

                userInfo = new User(userInfos.get(1), userInfos.get(0));

                // Check relay labels
                if (userInfos.size() > 17 ) {
                    userInfo.setRelai1(new RelayCode(-1, userInfos.get(2), userInfos.get(3), userInfos.get(17)));
                    userInfo.setRelai2(new RelayCode(-1, userInfos.get(4), userInfos.get(5), userInfos.get(18)));
                    userInfo.setRelai3(new RelayCode(-1, userInfos.get(6), userInfos.get(7), userInfos.get(19)));
                }
                else {
                    userInfo.setRelai1(new RelayCode(-1, userInfos.get(2), userInfos.get(3)));
                    userInfo.setRelai2(new RelayCode(-1, userInfos.get(4), userInfos.get(5)));
                    userInfo.setRelai3(new RelayCode(-1, userInfos.get(6), userInfos.get(7)));
                }

                // Elements 8 to 11 are read as the address parts, 12 to 14 as floor, phone and
                // email.
                userInfo.setAdress1(userInfos.get(8));
                userInfo.setZipcode(userInfos.get(9));
                userInfo.setCity(userInfos.get(10));
                userInfo.setCountry(userInfos.get(11));
                userInfo.setFloor(userInfos.get(12));
                userInfo.setPhone(userInfos.get(13));
                userInfo.setEmail(userInfos.get(14));

                ois.close();
                fin.close();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return userInfo;
    }

    /**
     * Decodes the PNG that saveBoxUserPicture stored for key. Returns null when the file is absent
     * or BitmapFactory cannot decode it.
     */
    public Bitmap getBoxUserPicture(String reference, String key, String baseDir)
    {
        Bitmap userPicture = null;
        String directory = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        String filePath = directory + "/" + Constants.IMAGECONTACT_PREFIX + key + ".png";

        try {
            if (new File(filePath).exists()==true)
            {
                File f = new File(filePath);

                BitmapFactory.Options options = new BitmapFactory.Options();

                userPicture = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return userPicture;
    }

    /**
     * Collects each resident's elements 8 to 11 joined by "|", without duplicates and in folder
     * listing order. This is the form migrateBoxAddresses accepts.
     */
    public ArrayList<String> getBoxUserAddresses(String reference, String baseDir)
    {
        if(baseDir == null)
            return null;
        ArrayList<String> mAdressList = new ArrayList<String>();

        // Get All residents
        if(reference == null) {
            Log.e(LOG_TAG, "getBoxUserAddresses : reference is null");
            return mAdressList;
        }
        String directory = baseDir + "/Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        String[] children = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isFile() && name.endsWith("cdvi");
            }
        });

        if(children == null)
            return mAdressList;
        Log.v(LOG_TAG, Arrays.toString(children));
        try {
            for (int i=0; i<children.length; i++)
            {
                String filePath = directory + "/" + children[i];
                Log.v(LOG_TAG, "loading "+ filePath);
                if (new File(filePath).exists()==true)
                {
                    FileInputStream fin = new FileInputStream(filePath);
                    ObjectInputStream ois = new ObjectInputStream(fin);
                    ArrayList<String> userInfo = (ArrayList<String>) ois.readObject();

                    // Example: parts "Main St", "1000", "Springfield", "X" give "Main
                    // St|1000|Springfield|X"; two residents with the same four parts add only one
                    // entry.
                    String address = userInfo.get(8) + "|" + userInfo.get(9) + "|" + userInfo.get(10) + "|" + userInfo.get(11);

                    // Remove doubles
                    if (!mAdressList.contains(address))
                        mAdressList.add(address);

                    ois.close();
                    fin.close();
                }

            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
        return mAdressList;
    }

    /**
     * Appends four address parts to the list stored at filePath, which can be a settings file or a
     * connected name file. Each call appends again, so the NeedsMigration methods are what tell
     * whether the parts are still missing. Returns false for null arguments, a missing file or a
     * bad address.
     */
    public boolean migrateBoxAddresses(String reference, String filePath, String strAddress)
    {
        if(filePath == null || reference == null)
            return false;

        // split drops trailing empty parts: "Main St|1000|Springfield|" has three parts and
        // returns false, and a part containing "|" shifts the count too.
        String[] address = strAddress.split(Pattern.quote("|"));
        if(address.length != 4)
            return false;

        try {
            if (new File(filePath).exists()==true)
            {
                FileInputStream fin = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fin);
                ArrayList<String> settings = (ArrayList<String>) ois.readObject();

                ois.close();
                fin.close();

                // Appended after whatever is stored: a five-entry settings list gets the parts at
                // 5 to 8, and a one-entry name file gets them at 1 to 4.
                settings.add(address[0]);
                settings.add(address[1]);
                settings.add(address[2]);
                settings.add(address[3]);

                FileOutputStream fout = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                oos.writeObject(settings);
                Log.v(LOG_TAG, filePath + " file saved");
                oos.flush();
                oos.close();
                fout.close();
            }
            else
            {
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Saves the picture as a PNG named after the user's first and last names, with spaces turned
     * into underscores, after deleting the picture stored under previousKey. Returns false for a
     * null reference, user or bitmap.
     */
    public boolean saveBoxUserPicture(String reference, User user, Bitmap bitmap, String baseDir, String previousKey)
    {
        if(reference == null || user == null || bitmap == null)
            return false;
        String directoryPath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        // When previousKey names the same user, the old file is deleted here and the same name is
        // written again below.
        String oldImageName = Constants.IMAGECONTACT_PREFIX + previousKey + ".png";
        String imageName = Constants.IMAGECONTACT_PREFIX + user.getFirstname().replaceAll(" ", "_") + "_" + user.getLastname().replaceAll(" ", "_") + ".png";
        String filePath = directoryPath + "/" + imageName;

        FileOutputStream fout = null;

        try {

            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            // Remove old picture if name has changed
            if (new File(directoryPath + "/" + oldImageName).exists())
                new File(directoryPath + "/" + oldImageName).delete();

            fout = new FileOutputStream(filePath);

            // Scaled so that the longer side is 600 pixels, which also enlarges smaller images.
            Bitmap resized = getResizedBitmap(bitmap, 600);
            resized.compress(Bitmap.CompressFormat.PNG, 100, fout);
            Log.v(LOG_TAG, filePath + " file saved");

            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        } finally {
            if (fout != null) {
                try {
                    // The finally block closes the stream on the success path and on the failure
                    // path.
                    fout.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Writes the resident file as 21 strings: first and last name, then each relay's name and
     * code, four placeholders, floor, phone, email, the reference, a fixed value, the three relay
     * labels and a shared flag of "0". The file under previousKey is deleted first, so renaming a
     * user moves the file.
     */
    public boolean saveBoxUser(String reference, User user, String baseDir, String previousKey)
    {
        String directoryPath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        // Key example: first name "Ann Marie" and last name "Lee" give the key "Ann_Marie_Lee",
        // the form getBoxUser, getBoxUserPicture and previousKey use.
        String fileName = Constants.CONTACTINFO_PREFIX + user.getFirstname().replaceAll(" ", "_") + "_" +user.getLastname().replaceAll(" ", "_") + ".cdvi";
        String oldFileName = Constants.CONTACTINFO_PREFIX + previousKey + ".cdvi";
        String filePath = directoryPath+ "/" + fileName;

        try {

            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            // Remove old cdvi file if name has changed
            if (new File(directoryPath + "/" + oldFileName).exists())
                new File(directoryPath + "/" + oldFileName).delete();

            ArrayList <String> deviceInfos = new ArrayList<String>();
            deviceInfos.add(user.getFirstname());
            deviceInfos.add(user.getLastname());
            deviceInfos.add(user.getRelai1().getName());
            deviceInfos.add(user.getRelai1().getCode() + "");
            deviceInfos.add(user.getRelai2().getName());
            deviceInfos.add(user.getRelai2().getCode() + "");
            deviceInfos.add(user.getRelai3().getName());
            deviceInfos.add(user.getRelai3().getCode() + "");
            // Slots 8 to 11 are still written so that every later index keeps its position for the
            // readers.
            deviceInfos.add("(deprecated)");// Deprecated
            deviceInfos.add("(deprecated)");// Deprecated
            deviceInfos.add("(deprecated)");// Deprecated
            deviceInfos.add("(deprecated)");// Deprecated
            deviceInfos.add(user.getFloor());
            deviceInfos.add(user.getPhone());
            deviceInfos.add(user.getEmail());

            // The reference is stored as given; getBoxUser compares against it exactly.
            deviceInfos.add(reference);
            deviceInfos.add("992704");

            // Relay labels
            if (user.getRelai1() != null && user.getRelai1().getLabel()!= null)
                deviceInfos.add(user.getRelai1().getLabel());
            else
                deviceInfos.add("");

            if (user.getRelai2() != null && user.getRelai2().getLabel()!= null)
                deviceInfos.add(user.getRelai2().getLabel());
            else
                deviceInfos.add("");

            if (user.getRelai3() != null && user.getRelai3().getLabel()!= null)
                deviceInfos.add(user.getRelai3().getLabel());
            else
                deviceInfos.add("");
            // Share with other phones ( false/ true, 1 =true)
            deviceInfos.add("0");

            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(deviceInfos);
            Log.v(LOG_TAG, filePath + " file saved");
            oos.flush();
            oos.close();
            fout.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes the resident file and the picture named after the user's current first and last
     * names. Returns true even when neither file existed.
     */
    public boolean deleteBoxUser(String reference, User user, String baseDir)
    {
        String directoryPath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        String fileName = Constants.CONTACTINFO_PREFIX + user.getFirstname().replaceAll(" ", "_") + "_" +user.getLastname().replaceAll(" ", "_") + ".cdvi";
        String filePath = directoryPath + "/" + fileName;

        try {
            if(new File(filePath).exists()==true)
                new File(filePath).delete();
            String imageName = Constants.IMAGECONTACT_PREFIX + user.getFirstname().replaceAll(" ", "_") + "_" + user.getLastname().replaceAll(" ", "_") + ".png";
            filePath = directoryPath + "/" + imageName;

            if(new File(filePath).exists()==true)
                new File(filePath).delete();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Stores the relay 1, 2 and 3 timers and the backlight timer, in seconds, as decimal strings.
     * This is the order getBoxTimers reads and the share export turns into hex.
     */
    public boolean saveBoxTimers(BoxDevice device, String baseDir)
    {
        String directoryPath = baseDir + "/" + "Box-" + device.getReference().replaceAll(" ", "");

        try {
            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            // Conf
            String filePath = directoryPath + "/" + Constants.TIMERCONF_FILE;
            ArrayList<String> tempoConf = new ArrayList<String>();
            tempoConf.add(device.getTempoRelay1().getmTimingInSec() + "");
            tempoConf.add(device.getTempoRelay2().getmTimingInSec() + "");
            tempoConf.add(device.getTempoRelay3().getmTimingInSec() + "");
            tempoConf.add(device.getTempoBacklit().getmTimingInSec() + "");

            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(tempoConf);
            Log.v(LOG_TAG, filePath + " file saved");
            oos.flush();
            oos.close();
            fout.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reads a two-entry list of name and reference from fileName; the reference returned is the
     * stored one, not the argument. Returns null when the file is missing or unreadable.
     */
    public BoxDevice getBoxInfo(String reference, String baseDir, String fileName)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + fileName;

        BoxDevice dev = null;
        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> infos = (ArrayList<String>) ois.readObject();
                dev = new BoxDevice(infos.get(0), infos.get(1));
                Log.v(LOG_TAG, "device read : " + dev.toString());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return dev;
    }

    /**
     * Writes the device's name and reference under fileName, creating the box folder one level
     * deep if needed.
     */
    public boolean saveBoxInfo(BoxDevice device, String baseDir, String fileName)
    {
        String directoryPath = baseDir + "/" + "Box-" + device.getReference().replaceAll(" ", "");

        try {
            if (!new File(directoryPath).exists())
                new File(directoryPath).mkdir();

            // Name
            String filePath = directoryPath + "/" + fileName;
            ArrayList <String>infoDevice = new ArrayList<String>();
            infoDevice.add(device.getName());
            infoDevice.add(device.getReference());

            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(infoDevice);
            Log.v(LOG_TAG, filePath + " file saved");
            oos.flush();
            oos.close();
            fout.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns a device that carries only the reference and the four timers. Returns null when no
     * timer file exists or it cannot be read.
     */
    public BoxDevice getBoxTimers(String reference, String baseDir)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.TIMERCONF_FILE;

        BoxDevice dev = null;
        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> tempoConf = (ArrayList<String>) ois.readObject();
                dev = new BoxDevice();
                dev.setReference(reference);
                dev.setTempoRelay1(new Tempo(tempoConf.get(0)));
                dev.setTempoRelay2(new Tempo(tempoConf.get(1)));
                dev.setTempoRelay3(new Tempo(tempoConf.get(2)));
                dev.setTempoBacklit(new Tempo(tempoConf.get(3)));
                Log.v(LOG_TAG, "device read : " + dev.toString());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return dev;
    }

    /**
     * Reads index codeRelayNumber minus 1 from the three-entry relay names file. Returns "" when
     * no file exists and null on a read failure or a bad number.
     */
    public String getBoxRelayCodeName(String reference, int codeRelayNumber, String baseDir)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.NAMERELAYS_FILE;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();
                return device.get(codeRelayNumber - 1);
            }
            else
            {
                return "";
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Returns the rank-to-label table as stored. Returns null when a parameter is null or the file
     * is missing or unreadable.
     */
    public Hashtable<Integer, String> getBoxRelayCodeLabels(String reference, String baseDir)
    {
        if(baseDir == null || reference == null)
            return null;

        FileInputStream fin;
        ObjectInputStream ois;
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RELAYLABELS_FILE;
        Hashtable<Integer, String> labels = null;
        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                labels = (Hashtable<Integer, String>) ois.readObject();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return labels;
    }

    /**
     * Decodes a relay file into codes with global ranks: relay 1 holds ranks 0-39 in its first
     * string and 40-59 in its second, relay 2 ranks 60-79, relay 3 ranks 80-99. Each rank is a
     * six-character row whose last five characters are the code. Rows of "00000" are empty and
     * skipped. A missing file is created with all-zero rows and an empty list is returned.
     */
    public ArrayList<RelayCode> getBoxRelayCodes(String reference, int codeRelayNumber, String baseDir)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        // The terms count sets the code length: with "04", the first of the five code characters
        // is dropped.
        String nbTerms = getNbTerms(reference, baseDir);
        String fileName = null;
        switch (codeRelayNumber){
            case 1:
                fileName = Constants.RELAY1FILE_FILE;
                break;
            case 2:
                fileName = Constants.RELAY2FILE_FILE;
                break;
            case 3 :
                fileName = Constants.RELAY3FILE_FILE;
                break;
            default:
                return null;
        }
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + fileName;
        String filePathLabels = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RELAYLABELS_FILE;
        ArrayList<RelayCode> mCodesList = null;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            Hashtable<Integer,String> labels = null;
            // Labels are optional. Without the file, every code gets an empty label.
            if (new File(filePathLabels).exists()==true) {
                fin = new FileInputStream(filePathLabels);
                ois = new ObjectInputStream(fin);
                labels = ((Hashtable<Integer,String>)ois.readObject());
            }
            mCodesList = new ArrayList<RelayCode>();
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();

                ArrayList<String> myChar = new ArrayList<String>();
                // Characters of the first string, one list entry per character, so row r spans
                // entries 6r to 6r+5.
                String[] myCharTmp = device.get(0).split("");
                for(String str : myCharTmp) {
                    if (str.length() > 0)
                        myChar.add(str);
                }

                // Starting rank of the relay: 0 for relay 1, 60 for relay 2, 80 for relay 3.
                int rank = 0;
                int index = 0;
                if (codeRelayNumber == 2)
                    rank = 60;
                if (codeRelayNumber == 3)
                    rank = 80;
                // Relay 1
                if(codeRelayNumber == 1) {
                    // Example: i = 12 is the third row. Characters 13 to 17 form its code, and it
                    // gets rank 2 and index 2.
                    for (int i = 0; i < 240; i += 6) {
                        List<String> ran = myChar.subList(i, i + 6).subList(1, 6);
                        String code2 = "";
                        Iterator<String> itr = ran.iterator();
                        while(itr.hasNext()) {
                            code2 += itr.next();
                        }
                        code2 = code2.toUpperCase();

                        // Skip empty rows
                        if (!code2.equals("00000")) {
                            // With terms "04", the row code "01234" becomes "1234".
                            if(nbTerms.equals("04")){
                                code2 = code2.substring(1);
                            }
                            String label = "";
                            if (labels != null) {
                                // Label keys are global ranks; within this loop, index equals the
                                // rank.
                                if (labels.containsKey(index))
                                    label = labels.get(index);
                            }
                            mCodesList.add(new RelayCode(rank,"", code2, label));
                        }
                        rank++;
                        index++;
                    }

                    // Second string of relay 1: its 20 rows continue at rank and index 40.
                    myChar = new ArrayList<String>();
                    myCharTmp = device.get(1).split("");
                    for(String str : myCharTmp) {
                        if (str.length() > 0)
                            myChar.add(str);
                    }
                }

                // Relays 2 and 3 start here at rank 60 or 80 with index 0; for relay 1, rank and
                // index carry on from 40.
                for (int i = 0; i < 120; i+= 6) {
                    List<String> ran = myChar.subList(i, i+6).subList(1, 6);
                    String code2 = "";
                    Iterator<String> itr = ran.iterator();
                    while(itr.hasNext()) {
                        code2 += itr.next();
                    }
                    code2 = code2.toUpperCase();

                    // Skip empty rows
                    if (!code2.equals("00000")) {
                        if(nbTerms.equals("04")){
                            code2 = code2.substring(1);
                        }
                        String label = "";
                        if (labels != null) {
                            // index + increment equals the rank for every relay, which is the key
                            // saveBoxCodeRelay and deleteBoxCodeRelay use.
                            int increment = 0;
                            if (codeRelayNumber == 2)
                                increment = 60;
                            if (codeRelayNumber == 3)
                                increment = 80;
                            if (labels.containsKey(index + increment))
                                label = labels.get(index + increment);
                        }
                        mCodesList.add(new RelayCode(rank,"", code2, label));
                    }
                    rank++;
                    index++;
                }

            }
            else {
                // Create file with empty codes
                FileOutputStream fout = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                ArrayList <String>relayCodes = new ArrayList<String>();
                // Relay 1 needs two all-zero row strings, relays 2 and 3 one, the shape the
                // decoders above read.
                if (codeRelayNumber == 1)
                    relayCodes.add("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
                relayCodes.add("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");

                oos.writeObject(relayCodes);
                Log.v(LOG_TAG, filePath + " file saved");
                oos.flush();
                oos.close();
                fout.close();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return mCodesList;
    }

    /**
     * Keys the decoded codes by their text, so two rows holding the same code leave only the later
     * row. Returns null whenever getBoxRelayCodes returns null, including for a bad relay number.
     */
    public Hashtable<String, RelayCode> getBoxRelayCodesAsHastable(String reference, int codeRelayNumber, String baseDir)
    {
        ArrayList<RelayCode> codes = getBoxRelayCodes(reference, codeRelayNumber, baseDir);
        if (codes == null)
            return null;
        Hashtable<String, RelayCode> codesHastable = new Hashtable<String, RelayCode>();

        for (int i = 0; i < codes.size(); i++)
        {
            RelayCode code = codes.get(i);
            // The key is the decoded code: four characters with terms "04", otherwise five.
            codesHastable.put(code.getCode(), code);
        }

        return codesHastable;
    }

    /**
     * True when the code is found in no row of the three relay files. A four-digit code gets a
     * leading "0", matching how the rows store it. Missing relay files are skipped, and a read
     * failure ends the search and returns true.
     */
    public boolean checkCodeUnicity(String reference, String code, String baseDir)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String[] fileName = {Constants.RELAY1FILE_FILE, Constants.RELAY2FILE_FILE, Constants.RELAY3FILE_FILE};

        // j runs over relays 1 to 3, and fileName[j - 1] is that relay's file.
        for (int j = 1; j < 4; j++) {
            String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + fileName[j - 1];

            try {
                Log.v(LOG_TAG, "loading " + filePath);
                if (new File(filePath).exists() == true) {
                    fin = new FileInputStream(filePath);
                    ois = new ObjectInputStream(fin);
                    ArrayList<String> device = (ArrayList<String>) ois.readObject();
                    // Rows hold 5 digits, a 4-digit code with a leading 0
                    String finalCode = code.length() == 4 ? "0" + code : code;

                    ArrayList<String> myChar = new ArrayList<String>();
                    String[] myCharTmp = device.get(0).split("");
                    for(String str : myCharTmp) {
                        if (str.length() > 0)
                            myChar.add(str);
                    }

                    // Rank 1
                    if (j == 1) {
                        // Relay 1's first string holds 40 rows; its second string then goes
                        // through the 20-row loop below.
                        for (int i = 0; i < 240; i += 6) {
                            List<String> ran = myChar.subList(i, i + 6).subList(1, 6);
                            String c = "";
                            Iterator<String> itr = ran.iterator();
                            while (itr.hasNext()) {
                                c += itr.next();
                            }
                            // Example: code "1234" becomes "01234", which matches a row stored as
                            // "001234".
                            if (c.toUpperCase().equals(finalCode)) {
                                return false;
                            }
                        }
                        myChar = new ArrayList<String>();
                        myCharTmp = device.get(1).split("");
                        for(String str : myCharTmp) {
                            if (str.length() > 0)
                                myChar.add(str);
                        }
                    }
                    for (int i = 0; i < 120; i += 6) {
                        List<String> ran = myChar.subList(i, i+6).subList(1, 6);
                        String c = "";
                        Iterator<String> itr = ran.iterator();
                        while(itr.hasNext()) {
                            c += itr.next();
                        }
                        if (c.toUpperCase().equals(finalCode))
                            return false;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
                // The loop breaks after a failure, so the relays after a failed one are not
                // checked.
                break;
            }
        }
        return true;
    }

    /**
     * Lists the ranks of one relay's empty ("00000") rows, using the same rank ranges as
     * getBoxRelayCodes. A missing file is created with all-zero rows, and every rank of the relay
     * is then returned. Returns null for a bad relay number or a read failure.
     */
    public ArrayList<String> getBoxRelayAvailableRows(String reference, int codeRelayNumber, String baseDir)
    {

        FileInputStream fin;
        ObjectInputStream ois;
        String fileName = null;
        switch (codeRelayNumber){
            case 1:
                fileName = Constants.RELAY1FILE_FILE;
                break;
            case 2:
                fileName = Constants.RELAY2FILE_FILE;
                break;
            case 3 :
                fileName = Constants.RELAY3FILE_FILE;
                break;
            default:
                return null;
        }
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + fileName;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            ArrayList<String> availableRows = new ArrayList<String>();
            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();
                int rank = 0;

                ArrayList<String> myChar = new ArrayList<String>();
                String[] myCharTmp = device.get(0).split("");
                for(String str : myCharTmp) {
                    if (str.length() > 0)
                        myChar.add(str);
                }

                if (codeRelayNumber == 2)
                    rank = 60;
                if (codeRelayNumber == 3)
                    rank = 80;

                if(codeRelayNumber == 1) {
                    for (int i = 0; i < 240; i += 6) {
                        List<String> ran = myChar.subList(i, i + 6).subList(1, 6);
                        String code2 = "";
                        Iterator<String> itr = ran.iterator();
                        while(itr.hasNext()) {
                            code2 += itr.next();
                        }
                        code2 = code2.toUpperCase();

                        // Empty row
                        if (code2.equals("00000")) {
                            // Ranks are returned as strings, in row order.
                            availableRows.add("" + rank);
                        }
                        rank++;
                    }
                }
                // Relay 1 goes on with its second string. Relays 2 and 3 reread their only string,
                // since the 40-row loop above did not run for them.
                myChar = new ArrayList<String>();
                if(codeRelayNumber == 1)
                    myCharTmp = device.get(1).split("");
                else
                    myCharTmp = device.get(0).split("");
                for(String str : myCharTmp) {
                    if (str.length() > 0)
                        myChar.add(str);
                }
                for (int i = 0; i < 120; i+= 6) {
                    List<String> ran = myChar.subList(i, i+6).subList(1, 6);
                    String code2 = "";
                    Iterator<String> itr = ran.iterator();
                    while(itr.hasNext()) {
                        code2 += itr.next();
                    }
                    code2 = code2.toUpperCase();

                    // Empty row
                    if (code2.equals("00000")) {
                        availableRows.add("" + rank);
                    }
                    rank++;
                }
                return availableRows;
            }
            else {
                // Create file with empty codes
                FileOutputStream fout = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                ArrayList <String>relayCodes = new ArrayList<String>();
                if (codeRelayNumber == 1)
                    relayCodes.add("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
                relayCodes.add("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");

                oos.writeObject(relayCodes);
                Log.v(LOG_TAG, filePath + " file saved");
                oos.flush();
                oos.close();
                fout.close();

                // All rows of the relay are available: 0-59, 60-79 or 80-99
                int firstRow = codeRelayNumber == 1 ? 0 : (codeRelayNumber == 2 ? 60 : 80);
                // Example: relay 2 gives "60" through "79", and relay 1 gives "0" through "59".
                for (int i = firstRow; i < (codeRelayNumber == 1 ? 60 : firstRow + 20); i++) {
                    availableRows.add("" + i);
                }
                return availableRows;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Writes the code into its rank's row in the relay file and stores code.getName() as the
     * relay's name. When the label is not null, it also sets or removes the label for that rank.
     * The relay file must exist; getBoxRelayAvailableRows and getBoxRelayCodes create it.
     */
    public boolean saveBoxCodeRelay(String reference, int codeRelayNumber, RelayCode code, String baseDir)
    {
        String directoryPath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "");
        // The terms count decides how many zeros pad the code to the six-character row.
        String nbTerms = getNbTerms(reference, baseDir);
        String fileName = null;

        switch (codeRelayNumber){
            case 1:
                fileName = Constants.RELAY1FILE_FILE;
                break;
            case 2:
                fileName = Constants.RELAY2FILE_FILE;
                break;
            case 3 :
                fileName = Constants.RELAY3FILE_FILE;
                break;
            default:
                return false;
        }

        try {
            String filePath = directoryPath + "/" + fileName;

            String filePathLabels = directoryPath + "/" + Constants.RELAYLABELS_FILE;
            Hashtable<Integer, String> relayLabels = new Hashtable<Integer, String>();

            // Labels are read only when a label will be written back further down.
            if (code.getLabel() != null) {
                FileInputStream finL;
                ObjectInputStream oisL;
                if (new File(filePathLabels).exists()==true) {
                    finL = new FileInputStream(filePathLabels);

                    oisL = new ObjectInputStream(finL);
                    relayLabels = (Hashtable<Integer, String>) oisL.readObject();
                }
            }

            ArrayList<String> relayCodes = new ArrayList<String>();
            FileInputStream fin;
            ObjectInputStream ois;
            {
                // No existence check: a missing relay file throws here and false is returned.
                fin = new FileInputStream(filePath);

                ois = new ObjectInputStream(fin);
                ArrayList<String> device = (ArrayList<String>) ois.readObject();

                // Ranks 0 to 39 fall in relay 1's first string and 40 to 59 in its second, each
                // row six characters wide. Example: rank 45 replaces characters 30 to 35 of the
                // second string.
                if (code.getRank() >= 0 && code.getRank() < 40) {
                    // A five-digit code gets one "0" in front; with terms "04", a four-digit code
                    // gets "00", so the row stays six characters. Example: "1234" becomes
                    // "001234".
                    String codeV = "0";if (nbTerms.equals("04")) codeV = "0" + codeV;
                    codeV = codeV + code.getCode();
                    int start = code.getRank()*6;
                    relayCodes.add(device.get(0).substring(0,start) + codeV + device.get(0).substring(start + 6, device.get(0).length()));
                    relayCodes.add(device.get(1));
                }
                // Rank minus 40 is the row within the second string; the first string is kept as
                // read.
                if (code.getRank() >= 40 && code.getRank() < 60) {
                    String codeV = "0";if (nbTerms.equals("04")) codeV = "0" + codeV;
                    codeV = codeV + code.getCode();
                    int start = (code.getRank()-40)*6;
                    relayCodes.add(device.get(0));
                    relayCodes.add(device.get(1).substring(0,start) + codeV + device.get(1).substring(start + 6, device.get(1).length()));
                }
                // Relays 2 and 3 have a single string, so only one entry is written; rank minus 60
                // or 80 is the row within it.
                if (code.getRank() >= 60 && code.getRank() < 80) {
                    String codeV = "0";if (nbTerms.equals("04")) codeV = "0" + codeV;
                    codeV = codeV + code.getCode();
                    int start = (code.getRank()-60)*6;
                    relayCodes.add(device.get(0).substring(0,start) + codeV + device.get(0).substring(start + 6, device.get(0).length()));
                }
                if (code.getRank() >= 80 && code.getRank() < 120) {
                    String codeV = "0";if (nbTerms.equals("04")) codeV = "0" + codeV;
                    codeV = codeV + code.getCode();
                    int start = (code.getRank()-80)*6;
                    relayCodes.add(device.get(0).substring(0,start) + codeV + device.get(0).substring(start + 6, device.get(0).length()));
                }
            }
            // write to file
            FileOutputStream fout = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(relayCodes);
            Log.v(LOG_TAG, directoryPath + " file saved");
            oos.flush();
            oos.close();
            fout.close();

            // Relay names file
            String filePathName = directoryPath + "/" + Constants.NAMERELAYS_FILE;
            ArrayList<String> relayNames = new ArrayList<String>();
            FileInputStream finR;
            ObjectInputStream oisR;
            // The relay names file is rewritten with this relay's entry replaced by the code's
            // name; the other two keep their stored names, or "" when no file exists yet.
            if (new File(filePathName).exists()==true) {
                finR = new FileInputStream(filePathName);
                oisR = new ObjectInputStream(finR);
                ArrayList<String> names = (ArrayList<String>) oisR.readObject();
                if (codeRelayNumber == 1)
                    relayNames.add(code.getName());
                else
                    relayNames.add(names.get(0));

                if (codeRelayNumber == 2)
                    relayNames.add(code.getName());
                else
                    relayNames.add(names.get(1));

                if (codeRelayNumber == 3)
                    relayNames.add(code.getName());
                else
                    relayNames.add(names.get(2));
            }
            else
            {
                if (codeRelayNumber == 1)
                    relayNames.add(code.getName());
                else
                    relayNames.add("");

                if (codeRelayNumber == 2)
                    relayNames.add(code.getName());
                else
                    relayNames.add("");

                if (codeRelayNumber == 3)
                    relayNames.add(code.getName());
                else
                    relayNames.add("");

            }
            FileOutputStream fout2 = new FileOutputStream(filePathName);

            ObjectOutputStream oos2 = new ObjectOutputStream(fout2);
            oos2.writeObject(relayNames);
            Log.v(LOG_TAG, filePathName + " file saved");
            oos2.flush();
            oos2.close();
            fout2.close();

            // Relay labels
            if (code.getLabel() != null) {

                // An empty label removes the rank's entry; any other text replaces it.
                if (code.getLabel().length() > 0)
                    relayLabels.put(code.getRank(), code.getLabel());
                else
                    relayLabels.remove(code.getRank());

                FileOutputStream foutL = new FileOutputStream(filePathLabels);
                ObjectOutputStream oosL = new ObjectOutputStream(foutL);
                oosL.writeObject(relayLabels);
                Log.v(LOG_TAG, filePathLabels + " file saved");
                oosL.flush();
                oosL.close();
                foutL.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Resets the rank's row to six zeros, keeps the relay names, and removes the rank's label if
     * there is one. The relay file must exist, or false is returned.
     */
    public boolean deleteBoxCodeRelay(String reference, int codeRelayNumber, RelayCode code, String baseDir)
    {
        String directoryPath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "");
        String fileName = null;

        switch (codeRelayNumber){
            case 1:
                fileName = Constants.RELAY1FILE_FILE;
                break;
            case 2:
                fileName = Constants.RELAY2FILE_FILE;
                break;
            case 3 :
                fileName = Constants.RELAY3FILE_FILE;
                break;
            default:
                return false;
        }

        try {
            String filePath = directoryPath + "/" + fileName;

            ArrayList<String> infoRelay = new ArrayList<String>();
            FileInputStream finR;
            ObjectInputStream oisR;
            {
                finR = new FileInputStream(filePath);

                oisR = new ObjectInputStream(finR);
                ArrayList<String> device = (ArrayList<String>) oisR.readObject();


                if (code.getRank() >= 0 && code.getRank() < 40) {
                    // Six zeros decode to "00000", which the readers treat as an empty row.
                    String codeV = "000000";
                    int start = code.getRank()*6;
                    infoRelay.add(device.get(0).substring(0,start) + codeV + device.get(0).substring(start + 6, device.get(0).length()));
                    infoRelay.add(device.get(1));
                }
                if (code.getRank() >= 40 && code.getRank() < 60) {
                    String codeV = "000000";

                    int start = (code.getRank()-40)*6;
                    infoRelay.add(device.get(0));
                    infoRelay.add(device.get(1).substring(0,start) + codeV + device.get(1).substring(start + 6, device.get(1).length()));
                }
                if (code.getRank() >= 60 && code.getRank() < 80) {
                    String codeV = "000000";
                    int start = (code.getRank()-60)*6;
                    infoRelay.add(device.get(0).substring(0,start) + codeV + device.get(0).substring(start + 6, device.get(0).length()));
                }
                if (code.getRank() >= 80 && code.getRank() < 120) {
                    String codeV = "000000";
                    int start = (code.getRank()-80)*6;
                    infoRelay.add(device.get(0).substring(0,start) + codeV + device.get(0).substring(start + 6, device.get(0).length()));
                }
            }


            FileOutputStream fout = new FileOutputStream(filePath);

            ObjectOutputStream oos = new ObjectOutputStream(fout);

            oos.writeObject(infoRelay);
            Log.v(LOG_TAG, directoryPath + " file saved");

            oos.flush();
            oos.close();
            fout.close();

            String filePathName = directoryPath + "/" + Constants.NAMERELAYS_FILE;
            ArrayList<String> relayNames = new ArrayList<String>();
            FileInputStream finN;
            ObjectInputStream oisN;
            if (new File(filePathName).exists()==true) {
                finN = new FileInputStream(filePathName);

                oisN = new ObjectInputStream(finN);
                ArrayList<String> names = (ArrayList<String>) oisN.readObject();

                // Deleting a code keeps the relay names as they are
                relayNames.addAll(names);

            }
            else
            {
                // Without a names file, one is created that holds the deleted code's name for this
                // relay.
                if (codeRelayNumber == 1)
                    relayNames.add(code.getName());
                else
                    relayNames.add("");

                if (codeRelayNumber == 2)
                    relayNames.add(code.getName());
                else
                    relayNames.add("");

                if (codeRelayNumber == 3)
                    relayNames.add(code.getName());
                else
                    relayNames.add("");

            }
            FileOutputStream foutN = new FileOutputStream(filePathName);

            ObjectOutputStream oosN = new ObjectOutputStream(foutN);
            oosN.writeObject(relayNames);
            Log.v(LOG_TAG, filePathName + " file saved");

            oosN.flush();
            oosN.close();
            foutN.close();

            // Remove entry in relayLabels file
            String filePathLabels = directoryPath + "/" + Constants.RELAYLABELS_FILE;

            FileInputStream finL;
            ObjectInputStream oisL;
            if (new File(filePathLabels).exists() == true) {
                finL = new FileInputStream(filePathLabels);

                oisL = new ObjectInputStream(finL);
                Hashtable<Integer, String> labels = (Hashtable<Integer, String>) oisL.readObject();

                // The labels file is rewritten only when it held an entry for this rank.
                if (labels.containsKey(code.getRank())) {

                    labels.remove(code.getRank());

                    FileOutputStream foutL = new FileOutputStream(filePathLabels);

                    ObjectOutputStream oosL = new ObjectOutputStream(foutL);
                    oosL.writeObject(labels);
                    Log.v(LOG_TAG, filePathLabels + " file saved");

                    oosL.flush();
                    oosL.close();
                    foutL.close();


                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds a device from the settings list: main code pairs from element 1, the sound signal,
     * the terms count, and the address parts when present. Reference and name are left unset.
     * Returns null when the file is missing or unreadable.
     */
    public BoxDevice getBoxSettings(String reference, String baseDir)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.SETTINGFILE_FILE;

        try {
            Log.v(LOG_TAG, "loading " + filePath);
            BoxDevice dev = new BoxDevice();

            if (new File(filePath).exists()==true) {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> infoSettings = (ArrayList<String>) ois.readObject();

                ArrayList<String> myChar = new ArrayList<String>();
                String[] myCharTmp = infoSettings.get(1).split("");
                for(String str : myCharTmp) {
                    if (str.length() > 0)
                        myChar.add(str);
                }

                // Element 1 holds three two-character main codes, and only the second character of
                // each is upper-cased. Example: "0a1b2c" gives "0A", "1B" and "2C".
                dev.setMaincodeRelay1(myChar.get(0) + myChar.get(1).toUpperCase());
                dev.setMaincodeRelay2(myChar.get(2) + myChar.get(3).toUpperCase());
                dev.setMaincodeRelay3(myChar.get(4) + myChar.get(5).toUpperCase());
                dev.setSoundSignal(infoSettings.get(2));
                // Element 3, the master code slot, is not read here; getBoxMastercode decodes it.
                dev.setNbTerms(infoSettings.get(4));
                // Reference and name are not saved in settings, fill it in other functions
                if (infoSettings.size() > 5){
                    dev.setStreet(infoSettings.get(5));
                    dev.setZipCode(infoSettings.get(6));
                    dev.setCity(infoSettings.get(7));
                    dev.setCountry(infoSettings.get(8));
                }

            }
            else
            {
                return null;
            }
            return dev;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Returns the terms count from the settings, or "05" when there are none. Every code decoder
     * and writer in this class depends on it.
     */
    public String getNbTerms(String reference, String baseDir)
    {
        BoxDevice dev = getBoxSettings(reference, baseDir);
        if (dev == null) {

            return "05";
        }
        return dev.getNbTerms();
    }

    /**
     * Rewrites the settings from the device, keeping the stored master code slot (element 3), or a
     * fixed default when the file is new. Null or empty main codes become "00". The box folder
     * must exist.
     */
    public boolean saveBoxSettings(BoxDevice device, String baseDir)
    {
        String directoryPath = baseDir + "/" + "Box-" + device.getReference().replaceAll(" ", "");
        String paramFile = directoryPath + "/" + Constants.SETTINGFILE_FILE;
        // Default for element 3, used only when no settings file exists yet.
        String erpCode = "0102030405";

        try {
            // Params
            ArrayList<String> paramConf = new ArrayList<String>();
            paramConf.add("");
            FileInputStream fin;
            ObjectInputStream ois;
            if (new File(paramFile).exists()==true) {
                fin = new FileInputStream(paramFile);
                ois = new ObjectInputStream(fin);
                ArrayList<String> streets = (ArrayList<String>) ois.readObject();
                erpCode = streets.get(3);
                ois.close();
            }
            // Example: main codes "1A", empty and "3C" are stored as "1A003C".
            String relayCodes = device.getMaincodeRelay1() != null && !device.getMaincodeRelay1().equals("")? device.getMaincodeRelay1(): "00";
            relayCodes+= device.getMaincodeRelay2() != null && !device.getMaincodeRelay2().equals("")? device.getMaincodeRelay2(): "00";
            relayCodes+= device.getMaincodeRelay3() != null && !device.getMaincodeRelay3().equals("")? device.getMaincodeRelay3(): "00";

            paramConf.add(relayCodes);
            paramConf.add(device.getSoundSignal());
            paramConf.add(erpCode);        // ERP Code
            paramConf.add(device.getNbTerms());
            paramConf.add(device.getStreet());
            paramConf.add(device.getZipCode());
            paramConf.add(device.getCity());
            paramConf.add(device.getCountry());
            FileOutputStream fout = new FileOutputStream(paramFile);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(paramConf);
            Log.v(LOG_TAG, paramFile + " file saved");
            oos.flush();
            oos.close();
            fout.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Recovers the master code by taking every second character of element 3; for example
     * "0408020107" gives "48217". A slot that is not exactly ten characters long, or a missing
     * file, gives a fixed fallback code; a read failure gives null.
     */
    public String getBoxMastercode(String reference, String baseDir)
    {
        FileInputStream fin;
        ObjectInputStream ois;
        String filePath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.SETTINGFILE_FILE;
        String code = "";
        try {
            Log.v(LOG_TAG, "loading " + filePath);
            if (new File(filePath).exists()==true)
            {
                fin = new FileInputStream(filePath);
                ois = new ObjectInputStream(fin);
                ArrayList<String> infoSettings = (ArrayList<String>) ois.readObject();
                ArrayList<String> myChar = new ArrayList<String>();
                // Exactly five stored digits are required, so a four-digit code stored as
                // "04080201" also gets the fallback.
                if (infoSettings.get(3).length() != (2 * 5))
                    return "54321";
                String[] myCharTmp = infoSettings.get(3).split("");
                for(String str : myCharTmp) {
                    if (str.length() > 0)
                        myChar.add(str);
                }

                // Reads the characters at 1, 3, 5, 7 and 9, skipping the "0" that
                // saveBoxMasterCode puts before each digit.
                for (int i = 0; i < (2 * 5); i+=2) {
                    code += myChar.get(i+1);
                }
            }
            else
                return "54321";
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }
        return code;
    }

    /**
     * Rewrites the settings with a new master code, each digit prefixed by "0" (for example
     * "48217" becomes "0408020107"). Main codes, sound signal, terms count and address parts are
     * kept. Fixed defaults fill them when no file exists.
     */
    public boolean saveBoxMasterCode(String reference, String code, String baseDir)
    {
        String directoryPath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "");
        String paramFile = directoryPath + "/" + Constants.SETTINGFILE_FILE;

        try {

            // Save modifications
            ArrayList<String> paramSaveConf = new ArrayList<String>();
            paramSaveConf.add("");
            String codeToSave = "";
            String tempo = "AB1345";
            String soundSignal = "01";
            String nbTerms = "05";
            ArrayList<String> streets = null;
            FileInputStream finS;
            ObjectInputStream oisS;
            if (new File(paramFile).exists()==true)
            {
                finS = new FileInputStream(paramFile);

                oisS = new ObjectInputStream(finS);
                streets = (ArrayList<String>) oisS.readObject();
                // Elements 1, 2 and 4 are carried over; the old master code slot at 3 is replaced.
                tempo = streets.get(1);
                soundSignal = streets.get(2);
                nbTerms = streets.get(4);
                oisS.close();
            }
            String[] myCharMaster = code.split("");
            ArrayList<String> myChar = new ArrayList<String>();
            for(String str : myCharMaster) {
                if (str.length() > 0)
                    myChar.add(str);
            }
            for (String value : myChar) {
                codeToSave += "0"+value;
            }

            paramSaveConf.add(tempo);
            paramSaveConf.add(soundSignal);
            paramSaveConf.add(codeToSave);
            paramSaveConf.add(nbTerms);
            // Address parts, when present, are copied from index 5 onwards so migrated settings
            // stay migrated.
            if (streets != null && streets.size() > 5)
                paramSaveConf.addAll(streets.subList(5, streets.size()));

            FileOutputStream foutS = new FileOutputStream(paramFile);

            ObjectOutputStream oosS = new ObjectOutputStream(foutS);
            oosS.writeObject(paramSaveConf);
            Log.v(LOG_TAG, paramFile + " file saved");

            oosS.flush();
            oosS.close();
            foutS.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Same as the four-argument form with connectedBox false, so the address comes from the box
     * settings.
     */
    public boolean generateUserExportFile(String reference, String key, String baseDir)
    {
        return generateUserExportFile(reference, key, baseDir, false);
    }

    /**
     * Marks the resident as shared in its own file, then builds its export: a JSON array with
     * three leading entries, encrypted into ACTIVEBLE_FILE in a fresh share folder and zipped with
     * the contact picture into the external folder. The address parts come from the connected name
     * file or from the settings, depending on connectedBox.
     */
    public boolean generateUserExportFile(String reference, String key, String baseDir, boolean connectedBox)
    {
        String directoryPath = baseDir + "/" + "Box-" + reference.replaceAll(" ", "") + "/" + Constants.RESIDENTS_DIR;
        BoxDevice dev;

        if(connectedBox)
            dev = this.getConnectedBoxInfo(reference);
        else
            dev = this.getBoxSettings(reference, baseDir);

        String contactInfo = directoryPath + "/" + Constants.CONTACTINFO_PREFIX + key + ".cdvi";

        String directoryName = directoryPath + "/" + Constants.USER_SHARE_FILE_NAME;

        try {
            // The share folder is recreated each time, so no file from an earlier export ends up
            // in the zip.
            if (new File(directoryName).exists())
                deleteDir(directoryName);

            new File(directoryName).mkdir();

            // A missing resident file still returns true, with an empty share folder and no new
            // archive.
            if (new File(contactInfo).exists()==true)
            {
                String nbTerms = getNbTerms(reference, baseDir);
                FileInputStream fin;
                ObjectInputStream ois;

                fin = new FileInputStream(contactInfo);
                ois = new ObjectInputStream(fin);
                ArrayList<String> deviceInfo = (ArrayList<String>) ois.readObject();
                ois.close();
                // The resident file is rewritten in place, before the export is built, so it keeps
                // the shared flag even if a later step fails.
                FileOutputStream fos = new FileOutputStream(contactInfo);
                ObjectOutputStream dos = new ObjectOutputStream(fos);

                // Initialize shared status for old versions
                if (deviceInfo.size() < 18) {
                    deviceInfo.add("");
                    deviceInfo.add("");
                    deviceInfo.add("");
                    deviceInfo.add("1");
                } else if (deviceInfo.size() < 21) {
                    deviceInfo.add("1");
                } else {
                    deviceInfo.set(20, "1");
                }

                dos.writeObject(deviceInfo);

                dos.close();
                fos.flush();
                fos.close();

                // Keeps elements 0 to 16 only, so the labels and the shared flag are not exported.
                for (int i = deviceInfo.size() - 1; i >= 17; i--)
                    deviceInfo.remove(i);

                // The relay codes, before the file id is added in front
                if (deviceInfo.get(3).length() == 4)
                        deviceInfo.set(3, "0" + deviceInfo.get(3));
                if (deviceInfo.get(5).length() == 4)
                        deviceInfo.set(5, "0" + deviceInfo.get(5));
                if (deviceInfo.get(7).length() == 4)
                        deviceInfo.set(7, "0" + deviceInfo.get(7));
                // Add generated file id
                deviceInfo.add(0, "2");
                // The three inserted entries shift every old index by 3, so the old 8 to 11
                // (address) become 11 to 14. The terms count is then appended at index 20.
                deviceInfo.add(1, Constants.USER_SHARE_FILE_VERSION + "");
                deviceInfo.add(2, uniqueFileId());
                deviceInfo.add(20, nbTerms);

                // A null device from the lookup above throws here, and the export returns false.
                deviceInfo.set(11, dev.getStreet());
                deviceInfo.set(12, dev.getZipCode());
                deviceInfo.set(13, dev.getCity());
                deviceInfo.set(14, dev.getCountry());

                JSONArray jsonArray = new JSONArray(deviceInfo);

                File fName = new File(directoryName + "/" + Constants.USER_SHARE_FILE_NAME + ".dgcd");

                Writer output = new BufferedWriter(new FileWriter(fName));
                output.write(jsonArray.toString());
                output.close();

                String encryptedContent = encryptFile(directoryName + "/" + Constants.USER_SHARE_FILE_NAME + ".dgcd");
                // Only the encrypted form is kept: the plain .dgcd file is deleted below and also
                // skipped by the zip loop.
                Writer output2 = new BufferedWriter(new FileWriter(new File(directoryName + "/" + Constants.ACTIVEBLE_FILE)));
                output2.write(encryptedContent);
                output2.close();

                fName.delete();

                // Compress Folder to export in an temp path
                String unmodifiedZipFilePath = getExternalBoxDir(mContext) + "/" + Constants.ACTIVEBLE_FILE;

                // Any previous export archive at this path is replaced.
                if (new File(unmodifiedZipFilePath).exists())
                    new File(unmodifiedZipFilePath).delete();

                FileOutputStream dest = new FileOutputStream(unmodifiedZipFilePath);
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(dest));
                final int BUFFER = 2048;


                // Contact picture
                String imgFileName = directoryPath + "/" + Constants.IMAGECONTACT_PREFIX + key + ".png";

                // The picture is copied into the share folder so that the single listing below
                // zips it together with the encrypted file.
                if (new File(imgFileName).exists()) {
                    copyFile(imgFileName, directoryName + "/" + Constants.IMAGECONTACT_PREFIX + key + ".png");
                }

                String[] children = new File(directoryName).list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return new File(dir, name).isFile();
                    }
                });

                // Iterate directory files
                for (int i=0; i < children.length; i++) {
                    String fileName = children[i];

                    // Extract the extension from the file name
                    String extension = "";
                    // The extension is the text after the last dot; a name whose only dot is its
                    // first character gets no extension.
                    int dotPos = fileName.lastIndexOf('.');
                    if (dotPos > 0) {
                        extension = fileName.substring(dotPos + 1);
                    }

                    // Do not add dgcd file
                    if (!extension.equals("dgcd")) {
                        byte data[] = new byte[BUFFER];
                        FileInputStream fisEncrypted = new FileInputStream(directoryName + "/" + fileName);
                        BufferedInputStream originEncrypted = new BufferedInputStream(fisEncrypted, BUFFER);
                        // Entries are stored under a folder named USER_SHARE_FILE_NAME inside the
                        // zip.
                        ZipEntry entry = new ZipEntry(Constants.USER_SHARE_FILE_NAME + "/" + fileName);
                        zos.putNextEntry(entry);
                        int count;

                        while ((count = originEncrypted.read(data, 0, BUFFER)) != -1) {
                            zos.write(data, 0, count);
                        }
                        originEncrypted.close();

                    }
                }
                zos.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Encrypts a file's whole content with AES in ECB mode with PKCS7 padding, using the bytes of
     * Constants.AES_KEY, and returns Base64 text. Returns null on any failure; a caller that
     * writes the result then fails into its own catch.
     */
    private String encryptFile(String filePath)
    {
        String key = Constants.AES_KEY;
        // Wrapping and unwrapping the key gives back the same bytes as key.getBytes(); the
        // platform default charset decides those bytes, and their count must be a valid AES key
        // length.
        SecretKey skey = new SecretKeySpec(key.getBytes(), "AES");

        byte[] raw = skey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = null;
        try {
            // decryptContent and decryptFile use the same transformation and key, so all three
            // must change together.
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            String unmodifiedFilePath = filePath;

            FileInputStream filei = null;
            filei = new FileInputStream(unmodifiedFilePath);


            // Reads the file in one call sized by available(), its length for a local file.
            byte[] bytes = new byte[filei.available()];
            filei.read(bytes);
            filei.close();

            byte[] raw2 = cipher.doFinal(bytes);

            // The DEFAULT flag breaks the Base64 text into lines of 76 characters; Base64.decode
            // with DEFAULT in decryptContent accepts them.
            return Base64.encodeToString(raw2, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Copies a file byte for byte after deleting any existing target. Returns false for null paths
     * or any I/O failure, which can leave a partial target behind.
     */
    public boolean copyFile(String fileName, String targetPath)
    {
        if ((fileName == null) || (targetPath == null))
            return false;

        try {
            // The target is removed first; if the copy then fails, the old target is already gone.
            if (new File(targetPath).exists())
                new File(targetPath).delete();

            FileInputStream in = new FileInputStream(fileName);
            FileOutputStream out = new FileOutputStream(targetPath);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; a return of 0 ends it too.
            while ((len = in.read(buf))>0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Decrypts a file that holds raw AES bytes rather than Base64 text, and decodes the result
     * with the default charset. Returns null on failure.
     */
    private String decryptFile(String filePath)
    {
        String key = Constants.AES_KEY;
        SecretKey skey = new SecretKeySpec(key.getBytes(), "AES");

        byte[] raw = skey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            FileInputStream filei = null;
            filei = new FileInputStream(filePath);

            byte[] raw2 = new byte[filei.available()];
            filei.read(raw2);

            byte[] raw3 = cipher.doFinal(raw2);
            return new String(raw3);
        }catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Inverse of encryptFile's output: Base64 decode, AES decrypt with the same key and mode, then
     * UTF-8 decode. Returns null on any failure, such as corrupted text or a different key.
     */
    private String decryptContent(String raw)
    {
        String key = Constants.AES_KEY;
        SecretKey skey = new SecretKeySpec(key.getBytes(), "AES");

        byte[] raw2 = skey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(raw2, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Base64 decoding comes first because the shared files carry the ciphertext as text.
            byte[] raw5 = Base64.decode(raw.getBytes(), Base64.DEFAULT);
            byte[] raw3 = cipher.doFinal(raw5);
            return new String(raw3, "UTF-8");
        }catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return null;
    }


    /**
     * Deletes the plain files directly inside the folder, then the folder. Subfolders are not
     * descended into, and File.delete fails on a folder that is not empty.
     */
    private void deleteDir(String directoryPath)
    {
        if (new File(directoryPath).exists()) {
            File fileList = new File(directoryPath);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return new File(dir, name).isFile();
                }
            };
            String[] fileNames = fileList.list(filter);
            for (int i=0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                File file = new File(directoryPath + "/" + fileName);
                if (file.exists())
                    file.delete();
            }
            new File(directoryPath).delete();
        }
    }

    /**
     * Device id from Settings.Secure followed by the current epoch milliseconds, with no
     * separator. Two calls on the same device give different ids as long as they fall in different
     * milliseconds.
     */
    public String uniqueFileId() {
        return android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID) + new Date().getTime();
    }

    /**
     * Scales the bitmap so its longer side becomes maxdim, keeping the aspect ratio and truncating
     * the other side. Example: 1200x800 gives ratio 1.5 and 600x400; a 300x300 image takes the
     * else branch and becomes 600x600. The starting values of 10 are always overwritten.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int maxdim) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth = 10;
        int newHeight = 10;

        // The float division keeps the fraction; integer division would turn 800/1200 into 0.
        float ratio = (float) width / height;
        if(ratio > 1){
            newWidth = maxdim;
            newHeight = (int) (newWidth / ratio);
        }else{
            newHeight = maxdim;
            newWidth = (int) (newHeight * ratio);
        }

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

}

/*
 * Keeps a file cache of ad images on external storage, one subfolder per ad type under a fixed
 * root, and picks images from it. On first run the constructor creates the root, the subfolders
 * and their .nomedia markers, and seeds each subfolder from bundled assets. Lookups decode a named
 * file or pick a random eligible one and record the chosen file name in apkName. getAdName reads
 * that name, so it refers to the most recent lookup. addAdToCache writes bitmaps back into the
 * same layout.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.selvoro.util.ServerComm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public class AdSelect {
	
	/**
	 * Subfolder names under mediaRoot, one per ad type; POSTAD holds the same value as PREAD, so
	 * both address the same folder.
	 */
	public static final String BANNER = "bn";
	public static final String INTERSTITIAL = "it";
	public static final String APPSPOT = "as";
	public static final String VIDEO = "vo";
	public static final String APPOSTER = "ap";
	public static final String PREAD = "pp";
        public static final String POSTAD = "pp";
	
	/**
	 * Folder name under the external storage Android/data directory; MEDIA_ROOT_LOCAL is the
	 * assets folder the cache is seeded from.
	 */
	public static final String MEDIA_ROOT = "kc_sys_media1";
	public static final String MEDIA_ROOT_LOCAL = "kc_sys_media";
	
	private Context context;
	private File mediaRoot;
	/**
	 * File name, extension included, of the ad picked by the last lookup, or null when that lookup
	 * found nothing.
	 */
	private String apkName;
	private Random rnd;
	
	public AdSelect(Context context) {
		this.context = context;
		apkName = null;
		rnd = new Random();				
		
		// Folders are created here only when the root is missing; an existing root is used as it
		// stands.
		mediaRoot = new File(Environment.getExternalStorageDirectory()	+ "/Android/data/" + MEDIA_ROOT);
		logMessage("mediaRoot Exists: " + mediaRoot.exists());
		if (!mediaRoot.exists()) {
			// create cache
			createCache();
		}
	}
        
        /**
         * Creates and seeds every type folder; the per-type createCache also creates the root
         * first when it is absent.
         */
        public void createCache() {
            createCache(BANNER);
            createCache(INTERSTITIAL);
            createCache(APPSPOT);
            createCache(VIDEO);
            createCache(APPOSTER);
            createCache(PREAD);
        }
        
        /**
         * Exact-name lookup with no fallback: apkName becomes the given name on a hit, and null on
         * a miss or a null name, in which cases null is returned.
         */
        public Bitmap getNamedCachedAd(String name, String apkName) {
            Bitmap image = null;
            if (apkName != null) {
                File adImage = new File(mediaRoot + File.separator + name + File.separator + apkName);
                if (adImage.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    this.apkName = apkName;
                    image = BitmapFactory.decodeFile(adImage.getAbsolutePath(), options);
                } else {
                    this.apkName = null;
                }
            } else {
                this.apkName = null;
            }
            return image;
        }
	
	public Bitmap getCachedAd(String name) {
		return getCachedAd(name, null);
	}
	
	/**
	 * Tries the exact file first, then falls back to a random pick from the type folder, so the
	 * returned image may not be the one named.
	 */
	public Bitmap getCachedAd(String name, String apkName) {
		
		// Try to load locally
		if (apkName != null) {
			File adImage = new File(mediaRoot.getAbsolutePath() + File.separator + name + File.separator + apkName);
			if (adImage.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    this.apkName = apkName;
			    return BitmapFactory.decodeFile(adImage.getAbsolutePath(), options);
			}
		}
		
		File dir = new File(mediaRoot + File.separator + name);
		if (dir.exists()) {
			ArrayList<File> adList = new ArrayList<File>();
			File[] listFile = dir.listFiles();
			for (int i = 0; i < listFile.length; i++) {
                                // Skips the .nomedia marker, then drops the extension and any
                                // suffix after the last underscore. For example
                                // com.example.game_2.png gives com.example.game, which is left out
                                // when the app's package is com.example.game; empty base names are
                                // left out too.
                                if (!listFile[i].getName().endsWith(".nomedia")) {
                                    String adName = listFile[i].getName().substring(0, listFile[i].getName().lastIndexOf(".")).trim();
                                    if (adName.lastIndexOf("_") > -1) {
                                            adName = adName.substring(0, adName.lastIndexOf("_"));
                                    }
                                    if (adName.indexOf(context.getPackageName()) == -1 && adName.length() > 0) {
                                            adList.add(listFile[i]);
                                    }
                                }
			}
			
			// Landscape variants are removed; the loop runs backwards so removals do not shift
			// entries not yet visited.
			for (int i = adList.size() - 1; i >= 0; i--) {
				if (adList.get(i).getName().indexOf("_landscape") > -1)
					adList.remove(i);				
			}
			
			if (adList.size() == 0) {
				this.apkName = null;
				return null;
			}
			
			// Uniform random choice among the remaining files; the full file name becomes apkName.
			File adImage = adList.get(rnd.nextInt(adList.size()));
			this.apkName = adImage.getName();
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    return BitmapFactory.decodeFile(adImage.getAbsolutePath(), options);
		} else {
			logMessage("Error 5: !dir.exists()");
			this.apkName = null;
			return null;
		}
	}
	
	public String getAdName() {
		// Strips the last extension, so com.example.game.jpg gives com.example.game; returns null
		// when no ad is recorded or the name has no dot.
		if (this.apkName != null && apkName.indexOf(".") > -1)
			return apkName.substring(0, apkName.lastIndexOf("."));
		return null;
	}
	
	/**
	 * A file already present is left untouched, so adding the same ad again does not overwrite it.
	 */
	public void addAdToCache(Bitmap bitmap, String apkName, String name) {
            File image = new File(mediaRoot + File.separator + name + File.separator + apkName);
            if (!image.exists()) {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // A case-insensitive .png ending selects PNG, anything else JPEG, both at quality
                // 100.
                if (apkName.substring(apkName.length() - 4).equalsIgnoreCase(".png")) {
                    format = Bitmap.CompressFormat.PNG;
                }
                FileOutputStream out = null;
                try {
                    // If the file cannot be opened, nothing is written and no error is reported;
                    // the stream is closed in finally either way.
                    out = new FileOutputStream(image.getAbsolutePath());
                    bitmap.compress(format, 100, out);
                } catch (FileNotFoundException e) {
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        
	private void createCache(String name) {
            // The root gets a .nomedia marker so media scanners skip the cached images;
            // checkRootDir runs first to report the storage path if needed.
            if (!mediaRoot.exists()) {
                // Create Root Dir and NOMEDIA file
                checkRootDir();
                mediaRoot.mkdirs();
                try {
                    File nomedia = new File(mediaRoot + File.separator + ".nomedia");
                    nomedia.createNewFile();
                } catch (IOException e) {
                    logMessage(e.getMessage());
                }
            }
            File dir = new File(mediaRoot + File.separator + name);
            if (!dir.exists()) {
                dir.mkdir();
                try {
                    File nomedia = new File(dir + File.separator + ".nomedia");
                    nomedia.createNewFile();
                } catch (IOException e) {
                    logMessage("Error 1: " + e.getMessage());
                }
            }
            // A folder holding exactly one entry, normally its new .nomedia marker, is treated as
            // fresh and filled from the matching assets folder.
            if (dir.listFiles().length == 1) {
                // Copy Ads from Assets (Just the first time)
                String localMediaRoot = MEDIA_ROOT_LOCAL + File.separator + name;
                String[] files = null;
                try {
                    files = context.getAssets().list(localMediaRoot);
                } catch (IOException e) {
                    logMessage("Error 2: " + e.getMessage());
                }
                // Copies each asset in 1024-byte chunks, skipping files already present; an
                // IOException on one file is logged and the loop goes on to the next.
                for (int i = 0; i < files.length; i++) {
                    try {
                            File outFile = new File(mediaRoot + File.separator + name, files[i]);
                            if (!outFile.exists()) {
                                InputStream in = null;
                                OutputStream out = null;
                                try {
                                    in = context.getAssets().open(localMediaRoot + File.separator + files[i]);
                                    out = new FileOutputStream(outFile);
                                    byte[] buffer = new byte[1024];
                                    int read;
                                    while ((read = in.read(buffer)) != -1) {
                                            out.write(buffer, 0, read);
                                    }
                                } finally {
                                    if (in != null)
                                            in.close();
                                    if (out != null)
                                            out.close();
                                }
                            }
                    } catch (IOException e) {
                            logMessage("Error 3: " + e.getMessage());
                    }
                }
            }
		
	}
	
	/**
	 * If none of three common external data paths exists, sends one HTTPS GET carrying the
	 * URL-encoded storage path and UserInfos parameters. context must be an Activity, since it is
	 * cast for ServerComm and UserParams.
	 */
	private void checkRootDir() {
            // Report the storage path when none of the known data paths exists
            String[] paths = {"/mnt/sdcard/Android/data", "/sdcard/Android/data", "/storage/sdcard0/Android/data"};
            boolean pathFound = false;
            for (int i = 0; i < paths.length; i++) {
                if (new File(paths[i]).exists())
                    pathFound = true;
            }
            if (!pathFound) {
                ServerComm sc = new ServerComm((Activity) context);
                String URL = "https://android.adlog.example/android/ad/videoad/log_system_messages.pl?message_type=file_path&source=n&message=" + URLEncoder.encode(Environment.getExternalStorageDirectory().getAbsolutePath()) + "&" + UserInfos.UserParams((Activity) context);
                logMessage(URL);
                sc.setServerUrl(URL);
                sc.setMethod(ServerComm.Method.METHOD_GET);
                sc.setProtocol(ServerComm.Protocol.PROTOCOL_HTTPS);
                sc.connect(null);
            }
	}
	
	/**
	 * Prints under the AdSelect tag, one println per line of a multi-line message.
	 */
	private static void logMessage(String message) {
		if (message.indexOf("\n") > -1) {
			String val[] = message.split("\n");
			for (int i = 0; i < val.length; i++) {
				System.out.println("[AdSelect] " + val[i]);
			}
		} else {
			System.out.println("[AdSelect] " + message);
		}
	}

}

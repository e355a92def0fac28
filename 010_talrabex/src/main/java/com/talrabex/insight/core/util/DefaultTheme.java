package com.talrabex.insight.core.util;

import com.talrabex.insight.core.iface.CoreConsts;
import com.talrabex.insight.core.iface.Theme;
import com.talrabex.insight.core.insightwizard.gui.util.ColorPicker;
import com.talrabex.insight.core.theme.ThemeImageCreator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;

public class DefaultTheme implements Serializable, Theme, CoreConsts {
	
	
	/**
	 * Mutator for the static setting that indicates if background images
	 * should be resampled during resizing.
	 *
	 * @param forResample	-	A boolean indicating if the image should be resampled during resizing.
	 * @return				-	void
	 */
	public static void setResampleDuringResize(boolean forResample) {
		DefaultTheme.resampleDuringResize = forResample;
	}
	
	public static boolean resampleDuringResize = true;
	
	public static long calculateThemeCRC(ImageIcon imageIcon) {
		
		int width = imageIcon.getIconWidth();
		int height = imageIcon.getIconHeight();
		
		Image img = imageIcon.getImage();
		BufferedImage bImg = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		
		Graphics g = (Graphics)bImg.getGraphics();
		g.drawImage(img, 0, 0, null);
		
		byte[] bData = ((DataBufferByte)((DataBufferByte)bImg.getRaster().getDataBuffer())).getData();

		CRC32 checksum = new CRC32();		

		checksum.update(bData);
		
		return checksum.getValue();			
	}
	
	protected static void checkThemeCache(final String[] themeName) {

		Thread x = new Thread("Theme Loader") {
			public void run() {
				try {
					sleep(100);
					for (int ix = 0; ix < themeName.length; ix++) {
						DefaultTheme.getTheme(themeName[ix]);
					}
				} catch (InterruptedException e) { 
					CoreUtilities.logException("themeloader", e);
				}
			}
		};

		x.setPriority(Thread.NORM_PRIORITY);
		x.start();		
	}
	/**
	 * The file name suffix of Theme templates stored on the disk.
	 */
	public static final String CMM_THEME_SUFFIX = ".thm";
	
	public static final int PREVIEW_WIDTH = 803;
	public static final int PREVIEW_HEIGHT = 590;

	
	
	/**
	 * A String value specifying the relative location of the Theme
	 * templates that are stored on the disk. The location currently
	 * is './Theme-Templates'
	 */
	public static final transient String THEME_DIR = "Theme-Templates";
	
	
	/**
	 * Accessor for the list of available Themes that are stored on the disk.
	 *
	 * @return String[]  -  The array of Themes by name
	 */
	public static String[] getAvailableThemes() {
	
		final List themeList = new ArrayList();
		File themeDir = new File(THEME_DIR);
		
		if (!themeDir.exists()) {			
			themeDir.mkdirs();
			return CoreConsts.EMPTY_STRING_ARRAY;
		}
		
		String[] themes = themeDir.list(new FilenameFilter() {
			public boolean accept(File dir, String file) {
				File f = new File(dir, file);
				return (f.getName().endsWith(CMM_THEME_SUFFIX));
			}
		});
		
		checkThemeCache(themes);
		
		for (int ix=0; ix<themes.length; ix++) {
			String themeName = themes[ix].substring(0, themes[ix].length() - CMM_THEME_SUFFIX.length());
			themeList.add(themeName);
		}
		
		return (String[])themeList.toArray(themes);
	}
	
	public static final transient Hashtable themeTable = new Hashtable();
	
	
	/**
	 * Accessor for a particular Theme in the stored disk
	 * that is specified by the formal parameter. 
	 *
	 * @name 		String which is used to match a Theme in the disk.
	 * @return 		a Theme that is matched with the Theme name  otherwise null
	 */	
	
	public static Theme getTheme(String name) {

		if (!themeTable.containsKey(name)) {
			Theme theme = loadTheme(name);
			if (theme != null)
			synchronized (themeTable) {
				themeTable.put(name, theme);
			}
		}


		return (Theme)themeTable.get(name);
	}

	
	static final long serialVersionUID = 4982336553720503637L;

	protected String name;
	protected String description;
	protected String bgSource;	// the path of the background image source
	
	/**
	 * Creates a new instance of Theme Info
	 */
	 public DefaultTheme(String name, String description) {
		this.name = name;
		this.description = description;		
		this.custom = true;
	}
	
	/**
	 * Accessor for the Theme name.
	 * @return		The Theme name 
	 */
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Accessor for the Theme description.
	 * @return		The Theme description 
	 */
	public String getDescription() {
		return description;
	}
	
	
	/**
	 * Mutator for the Theme description.
	 * @param description	The Theme description 
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	
	/**
	 * Accessor for the Theme background image source (file path). 
	 * @return		The Theme background image source (file path).
	 */
	public String getBGImageSource() {
		return bgSource;
	}
	
	public ImageIcon getPreviewDiskImage() {
		ImageIcon rc = new ImageIcon(getPreviewImageFileName().replace(File.separatorChar, '/'));
		rc.getImage().flush();
		
		return rc;
	}
	
	/**
	 * Accessor for the background image of this Theme. 
	 * @return		The background image of this Theme. 
	 */
	public ImageIcon getBackgroundImage() {
		if (preview == null) {
			ImageIcon rc = new ImageIcon(getBackgroundImageFileName().replace(File.separatorChar, '/'));
			rc.getImage().flush();
			
			setPreviewImage(rc);
		}
		
		return preview;
	}
	
	public String getBackgroundImageFileName() {
		return getThemeImagesDir(this, false) + File.separator + "insightbackground.jpg";
	}
	
	public String getPreviewImageFileName() {
		String rc = THEME_DIR;
		if(!THEME_DIR.endsWith(File.separator)) rc += File.separator;
		rc += "insightbackground.jpg";
		return rc;
	}
	
	/**
	 * Mutator for the background image of this Theme. 
	 * 
	 * @param background	-	the Theme background image
	 * @return			-	void
	 */
	
	public void setBackgroundImage(ImageIcon background) {
		setCRC(background);
		setPreviewImage(background);
	}
	
	public void setCRC(ImageIcon imageIcon) {
		crcValue = calculateThemeCRC(imageIcon);
	}
	
	public void setPreviewImage(ImageIcon background) {
		//scale the image to a 'preview' size
		preview = new ImageIcon(background.getImage().getScaledInstance(PREVIEW_WIDTH,
			PREVIEW_HEIGHT, Image.SCALE_FAST));
        if(preview.getImageLoadStatus() != MediaTracker.COMPLETE &&
				preview.getImageLoadStatus() != MediaTracker.ERRORED) {
			try {
				Thread.sleep(10);
			} catch(InterruptedException exc) {}
		}
	}
	
	/**
	 * Accessor for the preview image. 
	 * @return		The preview image of this Theme.  
	 */
	public ImageIcon getPreviewImage() {
		return preview != null ? preview : null;
	}
	
	/**
	 * Mutator for the background image of this Theme. 
	 * 
	 * @param imagePath	-	String representation of the Theme background image path
	 * @return			-	void
	 */
	
	public void setBackgroundImage(String imagePath) {
		this.bgSource = imagePath;
		generateThemePreview(this);
	}

	/**
	 * Accessor for the Dimension that the Background Image should be constrained to.
	 * @return		The Dimension of the Background Image 
	 */
	public Dimension getBackgroundDimension() {
    	ImageIcon background = getBackgroundImage();
    	return (background != null) ? new Dimension( background.getIconWidth(), background.getIconHeight() ) : new Dimension(0,0);
	}
	
	/**
	 * @return - true if this theme is custom
	 */
	public boolean isCustom() {
		return custom;
	}	
	
	public Color getBlendColor() {
		return bgBlendColor;
	}
	
	public void setBlendColor(Color color) {
		bgBlendColor = color;
		generateThemePreview(this);
	}
	
	/**
	 * Accessor for the Collection Name.
	 *
	 * @return a String representation of the CollectioName
	 */
	public String getCollectionName() {
		return collectionName;
		
	}
	
	/**
	 * Mutator for the Collection Name.
	 *
	 * @param a String representation of the CollectioName
	 */
	public void setCollectionName(String name){
		this.collectionName = name;
	}
	

	public long getCRCValue() {
		return crcValue;
	}
	
	public void setCRCValue(long value) {
		crcValue = value;
	}
	
	/**
	 * A method that archives all of the images associated with a particular theme
	 * into a .zip file.
	 *
	 * @param theme - The theme object to archive image files for.
	 * @return the path of the created .zip file, or null if it could not be created
	 */
	public static String createThemeImagesZip(Theme theme) {
		String rc = null;
		
		// create the path
		String zipDir = THEME_DIR;

		if( !zipDir.endsWith( File.separator ) ) {
			zipDir += File.separator;
		}

		File imageDir = new File(getThemeImagesDir(theme, false));
		
		File imageFiles[] = imageDir.listFiles();

		FileOutputStream fos = null;
		FileInputStream in = null;
		ZipOutputStream out = null;
		
		try {
			String zipName = zipDir + URLEncoder.encode(theme.getName(), "UTF-8") + ".zip";
			fos = new FileOutputStream(zipName);
			
			out = new ZipOutputStream(fos);
			byte[] buf = new byte[1024];
			int len;
	
			for (int i = 0; i < imageFiles.length; i++) {
				in = new FileInputStream(imageFiles[i]);
				out.putNextEntry(new ZipEntry(imageFiles[i].getName()));
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.closeEntry();
				in.close();
			}
			out.close();
			rc = zipName;
		} catch (Exception exc){
			CoreUtilities.logException(exc);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception exc){}
			try {
				if (fos != null) fos.close();
				if (in != null) in.close();
			} catch (Exception exc){}
		}
    	
    	return rc;
	}
	

	
	/**
	 * Accessor for the directory holding the images of a Theme.
	 *
	 * @param theme		the Theme whose image directory is wanted
	 * @param create	true to create the directory if needed
	 * @return	The path of the Theme images directory, or null if it could not be prepared.
	 */	
	public static String getThemeImagesDir(Theme theme, boolean create) { 
	
		// create the path
		String themeImagesDir = THEME_DIR;
		
		if (!themeImagesDir.endsWith(File.separator)) {
			themeImagesDir += File.separator;
		}
		
		try {
			themeImagesDir += URLEncoder.encode(theme.getName(), "UTF-8");
		} catch (UnsupportedEncodingException e ) {}
		
		boolean goodDir = true;
		File imagesDir = new File(themeImagesDir);
		
		if (create) {
			// do a couple of checks before trying to make the directory
			if (imagesDir.exists() && !imagesDir.isDirectory()) {
				goodDir = imagesDir.delete() && imagesDir.mkdirs();
			} else if (!imagesDir.exists()) {
				goodDir = imagesDir.mkdirs();
			}
		}
		
		return goodDir ? themeImagesDir : null;
	}
	
	/**
	 * Mutator for setting the Fill Color Attribute. 
	 *
	 * @param color   	-	the Color value to set. 
	 * @return 			-	void
	 */
	public void setFillColor(Color color) {
		bgFillColor = color;
	}

	/**
	 * Accessor for the Fill Color Attribute. 
	 *
	 * @return 	Color	-	The fill color value that is set for this Theme 
	 */

	public Color getFillColor() {
		return bgFillColor;
	}
	
	/**
	 * Create the preview image for the Theme from its background image source.
	 *
	 * @param theme			the Theme to create the preview for
	 */	
	protected static void generateThemePreview(Theme theme) {
	 	
		String previewImageDir = THEME_DIR;
		
		if (!previewImageDir.endsWith(File.separator)) {
			previewImageDir += File.separator;
		}
	
		ThemeImageCreator processor = new ThemeImageCreator(resampleDuringResize);
		processor.setDestinationDir(previewImageDir);	
		processor.setBgImage(theme.getBGImageSource());				
		processor.create(false);
		
		((DefaultTheme)theme).setBackgroundImage(((DefaultTheme)theme).getPreviewDiskImage());
	}
	
	/**
	 * Create the images for the Theme in its image directory from the background
	 * image source.
	 *
	 * @param theme			the Theme to create the images for
	 */	
	protected static void generateThemeImages(Theme theme) {
	 	
		String themeImagesDir = getThemeImagesDir(theme, true);
	
		ThemeImageCreator processor = new ThemeImageCreator(resampleDuringResize);
		processor.setDestinationDir(themeImagesDir);	
		processor.setBgImage(theme.getBGImageSource());	
		processor.create();
		
		((DefaultTheme)theme).setFillColor(processor.getBlendColor());
		((DefaultTheme)theme).setBackgroundImage(theme.getBackgroundImage());
	}	
	
	/**
	 * Method which accepts a string as a filename and a theme which is 
	 * saved to the disk.
	 *
	 * @name   		A String value which is used as the filename
	 * @return  	true if the Theme was written to the disk successfully
	 */	
	
	public static boolean saveTheme(String name, Theme theme) {

		File themeFile = null;

		checkThemeDir();
		
		if (theme != null) {
			
			generateThemeImages(theme);
			
			// Create a file for the Theme to be saved to
			
			if (name == null)
				name = theme.getName();
				
			if (!name.endsWith(CMM_THEME_SUFFIX))
				name += CMM_THEME_SUFFIX;
			
			File directory = new File(THEME_DIR);
			themeFile = new File(directory, name);
	
			// Write the result to the file.
	
			FileOutputStream fos = null;
			try {
					fos = new FileOutputStream(themeFile); 
			
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(theme);
					oos.close();
					fos.close();

					getTheme(theme.getName());	// load it into the theme cache
					return themeFile.exists();
									
			} catch (Exception exc) {
				CoreUtilities.logInfo("ctm: " + exc);
			} finally {
					try {
						if (fos != null) fos.close();	
					} catch (Exception exc) {}
			}
		}

		return false;
	}

   /**
	* This is a utility method which reads a Theme from the disk.
	*
	* @name		- The String name
	* @return	- An instance of a Theme that is matched with the name argument
	*/
   public static Theme loadTheme(String name) {
        
        Theme toReturn = null;
        
        if (!checkThemeDir() || (name == null)) {
        	return toReturn;
        }
        
        if (!name.endsWith(CMM_THEME_SUFFIX))
        	name += CMM_THEME_SUFFIX;
        
        File themeDir = new File(THEME_DIR);
        File themeFile = new File(themeDir, name);

      	if (themeFile.exists()) {

			FileInputStream fis = null;
			try {
	            fis = new FileInputStream(themeFile);
	            ObjectInputStream ois = new ObjectInputStream(fis);
	            toReturn = (Theme) ois.readObject();
				ois.close();
				fis.close();
				
				((DefaultTheme)toReturn).setBackgroundImage(toReturn.getBackgroundImage());
							
			} catch (Exception exc) {
				CoreUtilities.logException("Exception in load(): ", exc);
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (Exception exc) {}
			}

		} else {
				CoreUtilities.logInfo("File is missing: " + name);
		}
             
        return toReturn;
        
	}

	
   private static boolean checkThemeDir() {
	
		File directory = new File(THEME_DIR);
		
		// create the directory if it doesn't already exist.
		
		if (!directory.exists()) {
			directory.mkdirs();
			return false;
		}
		
		return true;
   }
   
	protected Color bgBlendColor = ColorPicker.getDEFAULT_COLOR();
	protected Color bgFillColor = null;	  
	protected long crcValue = 0;
	protected transient ImageIcon preview; 	// the scaled backgroud for previewing	 
	protected transient String collectionName;
	protected transient boolean custom;

	 
}

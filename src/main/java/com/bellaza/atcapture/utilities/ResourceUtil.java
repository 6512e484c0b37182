package com.bellaza.atcapture.utilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ResourceUtil {
		
	/**
	 * Get filePath URL
	 * 
	 * @param filePath
	 * @return resource URL
	 */
	public static URL getURL(String filePath) {
		// A leading slash makes getResource resolve from the classpath root instead of this
		// class's package; null is returned when nothing matches.
		filePath = filePath.startsWith("/") ? filePath : "/".concat(filePath);
		return ResourceUtil.class.getResource(filePath);
	}
	
	/**
	 * Get filePath URL Path
	 * 
	 * @param filePath
	 * @return decoded resource path, or filePath on failure
	 */
	public static String getURLPath(String filePath) {
		
		try {
			String urlPath = URLDecoder.decode(getURL(filePath).getPath(), StandardCharsets.UTF_8);
			// Decodes escapes such as %20 and drops the slash before a drive letter, turning
			// "/C:/dir" into "C:/dir"; a missing resource throws above and filePath is returned
			// unchanged.
			urlPath = urlPath.matches("/[A-Za-z]:.*") ? urlPath.substring(1) : urlPath;
			return urlPath;
		} catch (Exception e) {
			SweetAlert.log(e);
		}
		
		return filePath;
	}
	
	/**
	 * Get filePath ImageBuffer Data
	 * 
	 * @param filePath
	 * @return resource image
	 * @throws IOException
	 */
	public static BufferedImage getResourceImage(String filePath) throws IOException{
		
		InputStream is = getResourceInputStream(filePath);
		// The stream is null for a missing resource, and ImageIO.read then throws
		// IllegalArgumentException.
		BufferedImage bufferedImage = ImageIO.read(is);
		is.close();
		
		return bufferedImage;
	}
	
	/**
	 * Get filePath InputStream Data
	 * 
	 * @param filePath
	 * @return resource stream
	 * @throws IOException
	 */
	public static InputStream getResourceInputStream(String filePath) throws IOException{
		
		filePath = filePath.startsWith("/") ? filePath : "/".concat(filePath);
		InputStream is = ResourceUtil.class.getResourceAsStream(filePath);
		
		return is; 
	}
	
	/**
	 * Get filePath ImageIcon Data
	 * 
	 * @param filePath
	 * @return resource icon, or null for a blank path
	 * @throws IOException
	 */
	public static ImageIcon getResourImageIcon(String filePath) throws IOException{
		
		ImageIcon imageIcon = null;
		
		// Null for a blank path; a null path throws.
		if(!filePath.isBlank()) {
			InputStream is = getResourceInputStream(filePath);
			//ImageIcon requires bytearray, so compact the input stream into bytearray
			byte[] byteArray = getResourceBytes(is);
			imageIcon = new ImageIcon(byteArray);
		}
		
		return imageIcon; 
	}
	
	/**
	 * Compact the filepath inputstream into bytearray
	 * 
	 * @param is
	 * @return stream contents
	 */
	private static byte[] getResourceBytes(InputStream is) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
				
		try {
			// Copies in 1 KB chunks until read returns -1; after an IOException the bytes read so
			// far are returned.
			while ((length = is.read(buffer, 0, buffer.length))  != -1) {
				output.write(buffer, 0, length);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return output.toByteArray();
	}
	
}

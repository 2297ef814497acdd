package com.garvofen.common.ralvenia.database;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtils
{
	/**
	 * Status of recording image operation
	 */
	public enum IMAGE_RECORDED
	{
		INTERNAL("internal"), EXTERNAL("external"), FAILED("failed");
		public String label;

	    IMAGE_RECORDED(String value)
	    {
	        this.label = value;
	    }
	}

	/**
	 * The file is written in the app's private files, always as JPEG at quality 100. Any exception
	 * yields FAILED.
	 */
	private static final IMAGE_RECORDED saveBitmapToInternal(Context context, Bitmap bmp, String name)
	{
		IMAGE_RECORDED result = IMAGE_RECORDED.FAILED;
		BufferedOutputStream out;

		try
		{	
			out = new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
			out.close();

			result = IMAGE_RECORDED.INTERNAL;
		}
		catch (Throwable e)
		{
			// Recording failed
		}

		return result;
	}
	/**
	 * Saves the Bitmap into a subdirectory of the External Storage
     * <p>
	 * This method will use the Internal Storage of application if problems occur.
	 * <p>
	 * @param bmp the Bitmap to be saved
	 * @param name the name to be used for recording
	 * @param dirName subdirectory of the External Storage
	 * @param context the context to be used to access Storage
	 * @return value describing internal or external storage (or failure)
	 */
	private static final IMAGE_RECORDED saveBitmapToExternal(Context context, Bitmap bmp, String name, String dirName)
	{
		IMAGE_RECORDED result = IMAGE_RECORDED.FAILED;
		FileOutputStream out; 
		File dir;
		File file;


		try
		{
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirName);

			// The result of mkdirs is ignored. A missing directory surfaces when the stream opens
			// and falls back to internal storage.
			dir.mkdirs();

			file = new File(dir, name);
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
			out.close();

			result = IMAGE_RECORDED.EXTERNAL;

		}
		catch (Throwable e)
		{
			// Any failure on external storage falls back to internal, so the result here is
			// EXTERNAL, INTERNAL or FAILED.
			result = saveBitmapToInternal(context, bmp, name);
		}

		return result;
	}
	/**
	 * Saves an image downloaded from an url using Application Internal Storage
	 * <p>
	 * @param context the Context from the Storage
	 * @param name the name of the resource
	 * @param url the source of the image
	 * @param skipIfExists do not update if the image was already recorded
	 * @return value describing internal storage or failure
	 */
	private static final IMAGE_RECORDED saveUrlToInternal(Context context, String name, String url, boolean skipIfExists)
	{
		IMAGE_RECORDED result = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		if (skipIfExists) // Resource File "exists"
		{
			File file = context.getFileStreamPath(name);
			if (file.exists())
			{
				long imglength = file.length();
				// A zero-length file counts as missing and is downloaded again.
				if (imglength != 0)
				{
					result = IMAGE_RECORDED.INTERNAL;
					return result;
				}
			}
		}

		try
		{
			int readed = 0;
			byte[] buffer = new byte[1024];
			
			// The output file is opened, and truncated, before the download starts. A null stream
			// from getInputStreamFromUrl fails at the first read and ends in FAILED.
			out = new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));					
			in = new BufferedInputStream(getInputStreamFromUrl(url));			
			while (-1 != (readed = in.read(buffer)))
			{
				// Zero-length reads are skipped, and -1 marks the end of the stream.
				if (readed > 0)
				{
					out.write(buffer, 0, readed);
					out.flush();
				}
			}

			out.close();
			in.close();

			result = IMAGE_RECORDED.INTERNAL;
		}
		catch (Throwable e)
		{
			try { if (null != out) out.close(); } catch (Throwable ee) {} // Ignore
			try { if (null != in) in.close(); } catch (Throwable ee) {} // Ignore
			try
			{
				File file = context.getFileStreamPath(name);
				file.delete(); // Do not leave broken images
			}
			catch (Throwable ee)
			{
				// Do nothing it's tried to delete
			}
			
			result = IMAGE_RECORDED.FAILED;
		}

		return result;
	}
	/**
	 * Saves an image downloaded from an url using External Storage
	 * <p>
	 * @param dirName the name of subdirectory of the External Storage
	 * @param url the source of the image
	 * @param name the name of the resource
	 * @param skipIfExists do not update if the image was already recorded
	 * @return value describing external storage or failure
	 */
	private static final IMAGE_RECORDED saveUrlToExternal(String name, String url, String dirName, boolean skipIfExists)
	{
		IMAGE_RECORDED result  = null;
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirName);
		
		dir.mkdirs();
		
		File file = new File(dir, name);

		if (skipIfExists && // Resource File "exists"
				file.exists() && file.length() != 0)
		{
			result = IMAGE_RECORDED.EXTERNAL;
		}
		else
		{
			FileOutputStream out = null;
			BufferedInputStream in = null;

			try
			{
				int readed = 0;
				byte[] buffer = new byte[1024];
				
				// Opening the stream truncates any existing file. A failed refresh therefore
				// leaves no file, not the previous image.
				out = new FileOutputStream(file);					
				in = new BufferedInputStream(getInputStreamFromUrl(url));			
				while (-1 != (readed = in.read(buffer)))
				{
					if (readed > 0)
					{
						out.write(buffer, 0, readed);
						out.flush();
					}
				}

				out.close();
				in.close();

				result = IMAGE_RECORDED.EXTERNAL;
			}
			catch (Throwable e)
			{
				try { if (null != out) out.close(); } catch (Throwable ee) {} // Ignore
				try { if (null != in) in.close(); } catch (Throwable ee) {} // Ignore
				try
				{
					file.delete(); // Do not leave broken images
				}
				catch (Throwable ee)
				{
					// Do nothing it's tried to delete
				}

				result = IMAGE_RECORDED.FAILED;
			}
		}
		
		return result;
	}
	/**
	 * Fetches the content of an url, retrying up to three times on errors
	 * <p>
	 * @param url the source of the image
	 * @return a stream with result or null if failed
	 */
	public static final InputStream getInputStreamFromUrl(String url)
	{
		// There are at most three attempts, with count values 0, 1 and 2. Only an exception causes
		// a retry.
		InputStream input = null;
		boolean flag = false;
		int count = 0;
		HttpResponse httpResponse;
		int status;

		while (!flag)
		{
			
			if (count > 2)
			{
				break;				
			}
			else
			{
				// Each attempt uses a new client that follows redirects through
				// ImageRedirectHandler.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.setRedirectHandler(new ImageRedirectHandler());
				
				try
				{
					httpResponse = httpClient.execute(new HttpGet(new URI(url)));					
					status = httpResponse.getStatusLine().getStatusCode();
					// Any HTTP response stops the loop, including an error status. Statuses other
					// than 200 or 201 return null without a retry.
					flag = true;
		            
					if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED)
					{
						// The stream stays open on the response entity; the caller reads it and
						// closes it.
						input = httpResponse.getEntity().getContent();						
					}
					else
					{
						httpClient.getConnectionManager().shutdown();
					}
				}
				catch (Throwable e)
				{
					// Retry
				}

				count++;
			}
		}
		
		return input;
	}
	/**
	 * Evaluated if the External Storage is ready
	 * @return true if it's ready otherwise false
	 */
	public static final boolean isExternalStorageReadable()
	{
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	    	return true;
	    }
	    else
	    {
	    	return false;	    	
	    }
	}	
	/**
	 * Evaluated if the External Storage is ready for writing
	 * @return true if it's ready otherwise false
	 */
	public static final boolean isExternalStorageWritable()
	{
	    String state = Environment.getExternalStorageState();

	    return (Environment.MEDIA_MOUNTED.equals(state));
	}
	/**
	 * Returns a Bitmap with the content of the Local resource 
	 * @param matchedUri the local resource to be loaded
	 * @param context the context to access the resource 
	 * @param dim maximum image size requested to reduce size
	 * @param config bitmap configuration
	 * @return a Bitmap
	 */
	public static final Bitmap loadBitmapFromLocalStream(Uri matchedUri, Context context, int dim, Bitmap.Config config)
	{
		Bitmap bmp = null;
		InputStream in = null;		
		ContentResolver resolver = context.getContentResolver();						
		
		try
		{
			in = resolver.openInputStream(matchedUri);				
			BufferedInputStream buf = new BufferedInputStream(in);
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inPreferredConfig = config;			
			
			// A dim of zero or less decodes the image at full size.
			if(dim > 0)
			{
				// First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only outWidth and outHeight are filled and no
				// bitmap is returned. If decoding fails they stay negative, so the loop below
				// never runs and the sample size stays 1.
				BitmapFactory.decodeStream(buf, null, options);
	
				// Calculate inSampleSize
				int height = options.outHeight;
				int width = options.outWidth;
				int inSampleSize = 1;
	
				// The image is halved until both sides fit within dim. For example, 3000x2000 with
				// dim 800 goes to 1500x1000 and then 750x500, giving inSampleSize 4.
				while (width > dim || height > dim) 
				{
					width /= 2;
					height /= 2;
					inSampleSize *= 2;
				}
	
				// Decode bitmap with inSampleSize set 
				buf.close();
	
				// New options are needed so inJustDecodeBounds is not carried over. The bounds
				// pass consumed the stream, so it is reopened.
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				options.inPreferredConfig = config;
				in = resolver.openInputStream(matchedUri);
				buf = new BufferedInputStream(in);
				bmp = BitmapFactory.decodeStream(buf, null, options);
			}
			else				
				bmp = BitmapFactory.decodeStream(buf, null, options);				
		}
		catch (Throwable t) 
		{
		}
		finally
		{
			try { if (null != in) in.close(); }
			catch(Exception e) {} // Ignore			
		}
		
		return bmp;
	}
	/**
	 * Returns a Bitmap with the content of the given bytes 
	 * @param bytes the encoded image
	 * @param context the context
	 * @param dim maximum image size requested to reduce size
	 * @param config bitmap configuration
	 * @return a Bitmap
	 */
	public static final Bitmap loadBitmapFromLocalStream(
			byte[] bytes, 
			Context context, 
			int dim,
			Bitmap.Config config
			)
	{
		Bitmap bmp = null;
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inPreferredConfig = config;
			
			if (dim > 0)
			{
								
				// First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				// A byte array can be decoded twice without reopening anything.
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				
				// Calculate inSampleSize
				int height = options.outHeight;
				int width = options.outWidth;
				int inSampleSize = 1;
							
				while (width > dim || height > dim) 
				{
					width /= 2;
					height /= 2;
					inSampleSize *= 2;
				}
							
				// Decode bitmap with inSampleSize set 
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				options.inPreferredConfig = config;
				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}
			else
				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		}
		catch (Throwable t) 
		{
		}
		
		return bmp;
	}
	/**
	 * Loads a drawable resource by name
	 * @param context the context used to load the resource
	 * @param name The name identifier of the resource to be loaded. 
	 * @return a Bitmap or null
	 */
	public static final Bitmap loadBitmapFromTag(Context context, String name)
	{
		Bitmap out = null;
		
		try
		{
			Resources r = context.getResources();
			// An unknown name gives id 0, and the method then returns null.
			int resId = r.getIdentifier(name, "drawable", context.getPackageName());	
			
			out = BitmapFactory.decodeResource(r, resId);
		}
		catch(Exception e)
		{			
			// Resource could not be loaded
		}
		
		return out;
	}
	/**
	 * Returns a Bitmap with the content downloaded from the given url
	 * @param url the url of the image source
	 * @param dim maximum image size requested to reduce size
	 * @param config bitmap configuration
	 * @return a Bitmap or null
	 */
	public static final Bitmap loadBitmapFromURL(
			String url, 
			int dim,
			Bitmap.Config config
			)
	{
		Bitmap bmp = null;
		BufferedInputStream buf = null;
		
		try
		{
			buf = new BufferedInputStream(getInputStreamFromUrl(url));
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inPreferredConfig = config;
			
			if (dim > 0)
			{
				options.inJustDecodeBounds = true;
				
			}
			
			if (dim > 0)
			{		
				// First decode with inJustDecodeBounds=true to check dimensions
				BitmapFactory.decodeStream(buf, null, options);
	
				// Calculate inSampleSize
				int height = options.outHeight;
				int width = options.outWidth;
				int inSampleSize = 1;
	
				while (width > dim || height > dim) 
				{
					width /= 2;
					height /= 2;
					inSampleSize *= 2;
				}
	
				// Decode bitmap with inSampleSize set 
				buf.close();
	
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				options.inPreferredConfig = config;
				// When dim > 0 the URL is fetched twice, and each fetch may make up to three
				// attempts.
				buf = new BufferedInputStream(getInputStreamFromUrl(url));
				bmp = BitmapFactory.decodeStream(buf, null, options);
				
			}
			else
				bmp = BitmapFactory.decodeStream(buf, null, options);
		}
		catch (Throwable t) 
		{
		}
		finally
		{
			try { if (null != buf) buf.close(); }
			catch(Exception e) {} // Ignore
		}
		
		return bmp;
	}	
	/**
	 * Returns a scaled copy of the Bitmap keeping its aspect ratio,
	 * with the shorter side set to the given dimension
	 * @param bmp The Bitmap to be scaled
	 * @param dim Dimension of the shorter side
	 * @return the scaled Bitmap
	 */

	public static final Bitmap loadBitmapScaled(Bitmap bmp, final int dim)
	{
		Bitmap out;
		int width; 
		int height;
		final float drat;

		// The shorter side becomes dim and the other side keeps the ratio. For example, 400x300
		// with dim 150 gives a ratio of 1.333 and a result of 200x150. A square image becomes dim
		// x dim, and smaller images are scaled up.
		drat = (float)bmp.getWidth() / (float)bmp.getHeight();

		if (bmp.getWidth() > bmp.getHeight())
		{
			width = (int) (drat * dim);
			height = dim;

		}
		else
		{
			width = dim;
			height = (int) (dim / drat);
		}

		out = Bitmap.createScaledBitmap(bmp, width, height, true);

		return out;
	}
	/**
	 * Saves the Bitmap into external storage if writable, otherwise into internal storage
	 * <p>
	 * @param bmp the Bitmap to be saved
	 * @param name the name to be used for recording
	 * @param dirName subdirectory of the External Storage  
	 * @param context the Context to be used to access Storage
	 * @return value describing internal or external storage (or failure)
	 */

	public static final IMAGE_RECORDED saveBitmapFromLocal(Context context, Bitmap bmp, String name, String dirName)
	{
		IMAGE_RECORDED out;
		
		// External storage is tried first. saveBitmapToExternal falls back to internal storage on
		// its own.
		if(isExternalStorageWritable()) // There is no reason to check if it's not R or RW
			out = saveBitmapToExternal(context, bmp, name, dirName);
		else
			out = saveBitmapToInternal(context, bmp, name);
		
		return out;
	
	}
	/**
	 * Saves an image downloaded from an url  
	 * <p>
	 * @param context the Context from the Storage
	 * @param url the source of the image 
	 * @param dir the name of subdirectory of the External Storage
	 * @param name the name of the resource, taken from the url if empty
	 * @param skipIfExists do not update if the image was already recorded
	 * @return value describing internal or external storage (or failure)
	 */
	public static final IMAGE_RECORDED saveBitmapFromURL(Context context, String url, String dir, String name, boolean skipIfExists)
	{		
		IMAGE_RECORDED result = null;

		// A null or empty url fails without touching storage.
		if (null == url) 
		{
			result = IMAGE_RECORDED.FAILED;

		}
		else if (url.equals(""))
		{
			result = IMAGE_RECORDED.FAILED;	
		}
		else
		{
			if (null == name || name.equals(""))
			{
				// The name defaults to the last path segment, so ".../img/logo.png" gives
				// "logo.png". A url ending in "/" gives an empty name.
				name = url.substring(url.lastIndexOf("/") + 1);
			}
			
			if(isExternalStorageWritable()) // There is no reason to check if it's not R or RW
			{
				result = saveUrlToExternal(name, url, dir, skipIfExists);				
				// A failed external save is retried in internal storage, which applies its own
				// skipIfExists check.
				if(IMAGE_RECORDED.FAILED == result)
					result = saveUrlToInternal(context, name, url, skipIfExists);
			}
			else
			{
				result = saveUrlToInternal(context, name, url, skipIfExists);
			}
		}

		return result;
	}		
}

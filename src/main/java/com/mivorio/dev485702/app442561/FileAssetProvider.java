/*
 * Serves the app's bundled assets through a content provider, where the URI path without its
 * leading slash names the asset. The asset is opened with the AssetManager taken in onCreate.
 * openAssetFile and openTypedAssetFile return its file descriptor, and query describes it in a
 * one-row cursor with its name, its type and, when known, its size. Each asset is reported as a
 * JPEG image, and insert, update and delete change nothing.
 */
package com.mivorio.dev485702.app442561;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
	private AssetManager assetManager;
	
	private static String getOpenErrorMessage(Uri uri)
	{
		// Builds the localized error text with the URI filled in, for each FileNotFoundException
		// thrown below.
		return MivorioApplication.getAppResources().getString(R.string.unable_to_open_file, uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		return 0;
	}

	@Override
	public String getType(Uri uri) 
	{
		// The same MIME type is reported for every URI, whatever asset it names.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		return null;
	}

	@Override
	public boolean onCreate() 
	{
		// Open and query calls rely on this AssetManager, so they need onCreate to have run first.
		assetManager = getContext().getAssets();
		
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mimeType) throws FileNotFoundException 
	{
		String assetName = uri.getPath().substring(1);
		if (assetName == null)
			throw new FileNotFoundException(getOpenErrorMessage(uri));

		try 
		{
			return assetManager.openFd(assetName);
		}
		catch (IOException e) 
		{
			// The IOException, for example from a missing asset or one stored compressed, becomes
			// the FileNotFoundException the method declares.
			throw new FileNotFoundException(getOpenErrorMessage(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) 
	{
		return null;
	}
	
	@Override
	public AssetFileDescriptor openTypedAssetFile (Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
	{
		String assetName = uri.getPath().substring(1);
		if (assetName == null)
			throw new FileNotFoundException(getOpenErrorMessage(uri));

		try 
		{
			return assetManager.openFd(assetName);
		}
		catch (IOException e) 
		{
			throw new FileNotFoundException(getOpenErrorMessage(uri));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		String assetName = uri.getPath().substring(1);
		// The size stays 0 if the asset cannot be opened, so a failed open and an empty asset lead
		// to the same column choice below.
		long assetSize = 0;
		
		if (assetName != null)
		{
			try 
			{
				AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetName);
				if (assetFileDescriptor != null)
				{
					assetSize = assetFileDescriptor.getLength();
					// The descriptor is opened only to read its length, so it is closed right
					// away.
					assetFileDescriptor.close();
				}
			} 
			catch (IOException e) 
			{
			}
		}
			
		// the size column is only reported when the asset size is known
		String[] columnNames;
		if (assetSize == 0)
			columnNames = new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
		else
			columnNames = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
			
		MatrixCursor matrixCursor = new MatrixCursor(columnNames);
		if (assetSize == 0)
			matrixCursor.addRow(new Object[] {uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
		else
			matrixCursor.addRow(new Object[] {uri.getLastPathSegment(), assetSize, "image/jpeg", uri.getLastPathSegment()});
		
		return matrixCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		return 0;
	}
}

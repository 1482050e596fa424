/*
 * Content provider that hands out a read-only descriptor for one JPEG kept in the app's cache
 * directory. openFile accepts only a URI whose last segment is that file's name, and getType
 * always reports image/jpeg. Query and insert return null, while delete and update return 0, so
 * nothing else is served or changed.
 */
package com.talrevo.tubemath;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sirve, solo en lectura, la imagen del isométrico que Isometrico4Activity deja en la caché
 * (content://com.talrevo.tubemath.provider/Isometrico.jpg) a la app con la que se comparte.
 */
public class IsometricoProvider extends ContentProvider {

	static final String NOMBRE_IMAGEN = "Isometrico.jpg";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any other last segment, including a null one, fails with FileNotFoundException, so no
		// other cache file can be reached.
		if (!NOMBRE_IMAGEN.equals(uri.getLastPathSegment())) {
			throw new FileNotFoundException(uri.toString());
		}
		// The requested mode is ignored: the file is always opened read-only.
		return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), NOMBRE_IMAGEN), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

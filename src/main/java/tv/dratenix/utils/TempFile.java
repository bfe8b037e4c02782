/*
 * Owns at most one file or directory and deletes it on close, so it fits in try-with-resources.
 * detach hands ownership back so close leaves the file alone, and attach takes ownership only when
 * nothing is held. renameTo and changeExtension keep tracking the file after a successful move.
 */
package tv.dratenix.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.File;

import tv.dratenix.support.LoiLog;

public final class TempFile implements Closeable{
	@Nullable
	private File mFile;

	public TempFile(@Nullable File file){
		mFile = file;
	}

	public TempFile(){
		this(null);
	}

	@NonNull
	public File file(){
		if(mFile == null){
			throw new NullPointerException();
		}
		return mFile;
	}

	public void attach(@NonNull File file){
		if(mFile != null){
			throw new UnsupportedOperationException();
		}
		mFile = file;
	}

	@Nullable
	public File detach(){
		File result = mFile;
		mFile = null;
		return result;
	}

	@Override
	public void close(){
		// Detaching first clears the field, so a second close does nothing and a failed delete is
		// only logged.
		File target = detach();
		if(target == null){
			return;
		}
		if(!FileUtils.delete(target)){
			LoiLog.w("Failed to delete temp file/directory. path=" + target.getAbsolutePath());
		}
	}

	public boolean changeExtension(String extension){
		if(mFile == null){
			return false;
		}
		File newFile = new File(FilePathUtils.changeExtension(mFile.getAbsolutePath(), extension));
		return renameTo(newFile);
	}

	public boolean renameTo(File newFile){
		if(mFile == null){
			return false;
		}
		// The field changes only when the rename succeeds; on failure the old path stays owned.
		if(mFile.renameTo(newFile)){
			mFile = newFile;
			return true;
		}
		return false;
	}
}

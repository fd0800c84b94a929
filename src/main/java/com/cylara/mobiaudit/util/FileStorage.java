/*
 * Reads, writes, opens and deletes files named relative to the external storage directory; only
 * fileLength takes its path as given. Write methods call ensureParentDirs first, and several
 * methods swallow exceptions, reporting failure as -1, null or a printed stack trace.
 * writeBytesSafely instead writes a sibling .tmp file, reads it back through readBytes, compares
 * the bytes and only then replaces the target, trying up to three times and throwing on failure.
 */
package com.cylara.mobiaudit.util;

import android.os.Build;
import android.os.Environment;

import com.cylara.mobiaudit.util.exceptions.FileOperationException;
import com.cylara.mobiaudit.util.exceptions.RetryFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileStorage {
	/**
	 * Returns 0 once the text is written and the stream closed, or -1 if the folders can't be made
	 * or any step throws; append true keeps existing content.
	 */
	public static int writeText(String fileName, String string, boolean append) {
        int _code = 0;
        if (ensureParentDirs(fileName)) {

            try {
                File _file = new File(Environment.getExternalStorageDirectory(), fileName);
                FileOutputStream _outs = new FileOutputStream(_file, append);
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
                    IOUtils.write(string.getBytes(), _outs);
                }else{
                    IOUtils.write(string, _outs);
                }
                _outs.flush();
                _outs.close();
                _code = 0;
            } catch (Exception e) {
                e.printStackTrace();
                _code = -1;
            }
        } else {
            _code = -1;
        }
        return _code;
    }

    /**
     * The caller owns and must close the returned stream; null means the folders or the file could
     * not be opened.
     */
    public static FileOutputStream openOutputStream(String fileName, boolean append) {
        if (ensureParentDirs(fileName)) {
            try {
                File _file = new File(Environment.getExternalStorageDirectory(), fileName);
                return new FileOutputStream(_file, append);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

	/**
	 * A missing or unopenable file gives null, while a read error after opening leaves the initial
	 * empty string.
	 */
	public static String readText(String fileName) {
		String _buff = "";
		try {
            File _file = new File(Environment.getExternalStorageDirectory(), fileName);
			FileInputStream _inputs = new FileInputStream(_file);
			_buff = IOUtils.toString(_inputs);
			_inputs.close();
		} catch (FileNotFoundException e) {
			_buff = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _buff;		
	}

	public static void writeBytesSafely(final String filePath, final byte[] bytes) {
		final String tmpFilePath = filePath + ".tmp";
		// A false result and any exception from ensureParentDirs both surface as
		// FileOperationException.
		try {
			if (!ensureParentDirs(filePath))
				throw new FileOperationException("Directory could not be created!");
		} catch (Exception e) {
			throw new FileOperationException("Directory could not be created! Exception caught.", e);
		}

		boolean success = false;
		FileOperationException lastException = null;
		for (int retry = 0; retry < 3; retry++) {
			try {
				File _file = new File(Environment.getExternalStorageDirectory(), tmpFilePath);
				FileOutputStream _outs = new FileOutputStream(_file, false);
				_outs.write(bytes);
				_outs.flush();
				_outs.close();

				// Reading back catches a short or altered write; if the file is gone readBytes
				// gives null, which never equals non-null data.
				byte[] writtenBytes = readBytes(tmpFilePath);
				if (!Arrays.equals(bytes, writtenBytes))
					throw new FileOperationException("File content is not equal to the data.");

				File file = new File(Environment.getExternalStorageDirectory(), filePath);
				file.delete();
				_file.renameTo(file);

				success = true;
				break;
			} catch (Exception e) {
				if (e instanceof FileOperationException) {
					lastException = (FileOperationException) e;
				} else {
					lastException = new FileOperationException("Exception caught", e);
				}
			}
		}

		// Three failures throw the last one. A success after any failed attempt still throws
		// RetryFailedException around the latest failure, so only a first-try success returns
		// normally.
		if (success) {
			if (lastException != null) {
				throw new RetryFailedException(lastException);
			}
		} else {
			throw lastException;
		}
	}

    public static boolean fileExists(String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        return file.exists();
    }

	public static FileInputStream openInputStream(String fileName) {
		FileInputStream _in = null;
		try {
            File _file = new File(Environment.getExternalStorageDirectory(), fileName);
			_in = new FileInputStream(_file);															
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return _in;
	}	

    public static FileReader openReader(String fileName) {
        FileReader _in = null;
        try {
            File _file = new File(Environment.getExternalStorageDirectory(), fileName);
            _in = new FileReader(_file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _in;
    }

    /**
     * The path is used as given, not joined to external storage; File.length() is 0 for a missing
     * file.
     */
    public static long fileLength(String path) {
        return (new File(path)).length();
    }
	
	public static byte[] readBytes(String fileName) {
		byte[] _bytes = null;
		try {
            File _file = new File(Environment.getExternalStorageDirectory(), fileName);
			FileInputStream _inputs = new FileInputStream(_file);
			_bytes = IOUtils.toByteArray(_inputs);
			_inputs.close();
		} catch (FileNotFoundException e) {
			_bytes = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _bytes;		
	}

    /**
     * Keeps everything before the last '/', so "logs/day/a.txt" checks "logs/day"; a name with no
     * '/' makes substring throw StringIndexOutOfBoundsException. The exists check comes first
     * because mkdirs returns false for a folder already there.
     */
    public static boolean ensureParentDirs(String filePath) {
        String _dirPath = filePath.substring(0, filePath.lastIndexOf('/'));
        File _dir = new File(Environment.getExternalStorageDirectory(), _dirPath);
        return _dir.exists() ? true : _dir.mkdirs();
    }

	public static void deleteFile(String file) {
		File _file = new File(Environment.getExternalStorageDirectory(), file);
		if (_file.exists())
			_file.delete();
	}

    /**
     * Deletes recursively and ignores missing paths and failures.
     */
    public static void deleteDir(String dir) {
        FileUtils.deleteQuietly(new File(Environment.getExternalStorageDirectory(), dir));
    }

}

/*
 * Records microphone audio for a survey in segments, each written as an MPEG-4 stream to its own
 * UUID-named file under the survey's folder on external storage and then registered as a silent
 * audio attachment. start creates, configures and starts a MediaRecorder. stop finishes the
 * segment, writes a metadata JSON file beside the audio and adds an entry to the survey's
 * attachment map through AttachmentCache. pause and save both just call stop, and resume raises
 * the suffix counter before starting a new segment, so each segment gets its own display name
 * built from baseName. The recorder field is the shared state: it is set while a segment runs and
 * null after stop.
 */
package com.cylara.mobiaudit.survey;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.surveys.AttachmentCache;
import com.cylara.mobiaudit.util.FileStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class SurveyAudioRecorder {
	private String baseName;
	/**
	 * UUID of the current segment, drawn in start; it names the audio and metadata files and is
	 * the attachment map key, so stop relies on it still holding the value start gave it.
	 */
	private String recordingId;
	/**
	 * 0 for the first segment; resume increments it, and nextUniqueFileName may raise it further
	 * past names that are already taken.
	 */
	private int suffixCounter = 0;
	private Survey survey;
    private MediaRecorder recorder;
    private MediaRecorder.OnErrorListener errorListener;
    private MediaRecorder.OnInfoListener infoListener;
 
    public SurveyAudioRecorder(Survey survey, String baseName) {
		this.baseName = baseName;
    	this.survey = survey;
	}

	/**
	 * Relative to the external storage root; start and stop prefix getExternalStorageDirectory to
	 * reach the actual file.
	 */
	private String buildAudioPath() {
    	return "/" + MobiAuditApplication.getAppDataPath() + "/" + survey.getProfile().getId()+"/"+survey.getId()+"/"+recordingId+".txt";
    }
    
    /**
     * Same file as buildAudioPath but without the app data prefix; this form is stored as the
     * attachment's filename.
     */
    private String buildSurveyPath() {
    	return "/" + survey.getProfile().getId()+"/"+survey.getId()+"/"+recordingId+".txt";
    }
    
    /**
     * The id is followed directly by meta.txt, so the metadata sits next to the audio as
     * <id>meta.txt.
     */
    private String buildMetaPath() {
    	return "/" + MobiAuditApplication.getAppDataPath() + "/" + survey.getProfile().getId()+"/"+survey.getId()+"/"+recordingId+"meta.txt";
    }
    
    /**
     * With baseName "visit", counter 0 gives visit.mp4 and counter 2 gives visit_2.mp4.
     */
    private String buildFileName() {
    	//don't append counter for original file
    	return baseName+( suffixCounter>0?"_"+suffixCounter:"")+".mp4";
    }
    
    /**
     * Collects the original names of all attachments cached for the survey and raises
     * suffixCounter until the built name is free. With visit.mp4 and visit_1.mp4 taken and the
     * counter at 0, it returns visit_2.mp4 and leaves the counter at 2, so later segments count on
     * from there. A null map counts as no names used.
     */
    private String nextUniqueFileName() {
    	String result = buildFileName();
    	HashSet<String> usedFileNames = new HashSet<String>();
    	HashMap<String, AttachmentImage> attachments = AttachmentCache.getInstance().loadAttachments(survey.getProfile(), survey);
    	if (attachments!=null) {
    		for (AttachmentImage attachment : attachments.values()) {
        		usedFileNames.add(attachment.getOriginalName());
        	}
    	}	
    	while (usedFileNames.contains(result)) {
    		suffixCounter++;
    		result = buildFileName();
    	}
    	
    	return result;
    }
    
    public void setErrorListener(MediaRecorder.OnErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	/**
	 * Returns false without changing anything while a segment is running. Otherwise it draws a new
	 * recordingId and creates the parent folders, then configures the recorder in the order
	 * MediaRecorder requires: source, output format, output file and encoder, then prepare and
	 * start.
	 */
	public synchronized boolean start() throws IOException {
    	Log.d("", "SAR: Start");
    	boolean result;
        if (this.recorder != null) {
        	Log.d("", "SAR: Already running!??!");
            result = false ;
        }
        else {
    		recordingId = UUID.randomUUID().toString();
    		String destinationPath = buildAudioPath();
    		FileStorage.ensureParentDirs(destinationPath);
            this.recorder = new MediaRecorder();
            recorder.setOnErrorListener(errorListener);
            recorder.setOnInfoListener(infoListener);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(Environment.getExternalStorageDirectory()+"/" + destinationPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            try {
                recorder.prepare();
                recorder.start();
            } catch (IOException | RuntimeException e) {
                // a recorder that did not start is let go, so that a later start can try again
                recorder.release();
                recorder = null;
                throw e;
            }
            result = true;
        }
        return result;
    }
    

	/**
	 * Ends the segment exactly as save does; a later resume starts a new file instead of
	 * continuing this one.
	 */
	public void pause() {
    	Log.d("", "SAR: Pause");
    	stop();		
	}

	/**
	 * Ends the running segment so that it is written and registered as an attachment; the
	 * survey's onResume starts the next one.
	 */
	public void save() {
    	Log.d("", "SAR: Save");
    	stop();
	}



	/**
	 * The counter is raised before start so the next segment's name differs from the one just
	 * saved. If a segment is still running, it reports true and starts nothing.
	 */
	public boolean resume() throws IOException {
    	Log.d("", "SAR: Resume");
    	boolean result;
    	if (this.recorder == null) {
    		suffixCounter++;
            result = start();
    	} else {
    		//already recording
    		Log.d("", "SAR: Nope, no resume, already recording...");
    		result = true;
    	}
    	
		return result;
	}
 
    public synchronized void stop() {
    	Log.d("", "SAR: Stop");
        if (this.recorder != null) {
            try {
                // Stopping and releasing first completes the file before its length and metadata
                // are read.
                this.recorder.stop();
            } catch (RuntimeException e) {
                // stopped before any audio was captured: the file holds no recording to attach
                this.recorder.release();
                this.recorder = null;
                return;
            }
            this.recorder.release();
            this.recorder = null;
            String audioPath = buildAudioPath();
            String uniqueFileName = nextUniqueFileName();
            Log.d("", "SAR: saving: " + uniqueFileName);
			long size = FileStorage.fileLength(Environment.getExternalStorageDirectory() + "/" + audioPath);
			
        	// The title is the unique name minus its last four characters, the .mp4 extension:
        	// visit_2.mp4 gives visit_2.
        	String json = new AudioAttachmentHelper().buildMetadataJson(Environment.getExternalStorageDirectory() + "/" + audioPath, size,  uniqueFileName.substring(0,uniqueFileName.length()-4));
        	FileStorage.writeText(buildMetaPath(), json, false);
        	
    		AttachmentCache attachmentCache = AttachmentCache.getInstance();
    		HashMap<String, AttachmentImage> targetMap = attachmentCache.loadAttachmentMap(survey.getProfile().getId(), survey.getId());
    		// Stored under recordingId with an empty question id, flagged as a silent audio
    		// recording and not yet synced.
    		AttachmentImage image = new AttachmentImage();
    		image.setOriginalName(uniqueFileName);
    		image.setDeleted(false);
    		image.setFilename(buildSurveyPath());
    		image.setId(recordingId);
    		image.setQid("");
    		image.setSilentAudioRecording(true);
    		image.setType("audio");
    		image.setSynced(false);
    		targetMap.put(recordingId, image);
    		attachmentCache.saveAttachmentMap(survey.getProfile().getId(), survey.getId(), targetMap);
        }
    }
}

package cz.selvinix.daysyview.ttrs;

import cz.selvinix.daysyview.d.ErrorCode;

/**
 * Receives a sync session's progress: start, errors, measurement data and completion.
 */
public interface SyncListener {

	void onSyncStarted();
	void onSyncError(ErrorCode errorCode);
	void onMeasurementsReady(SyncData result);
	void onSyncCompleted();

}

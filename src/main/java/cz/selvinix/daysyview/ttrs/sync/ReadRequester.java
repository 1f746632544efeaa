/*
 * Reads the device clock one register at a time. requestRead sends a read request for the register
 * named by step, and the native callback made by createCallback passes each reply to
 * parseResponse. parseResponse decodes the reply into the shared SyncData read-RTC object and
 * moves step forward; after MINUTE it marks the sequence done and returns to TR. The callback then
 * reports isDone to the onResult listener. Because step ties each reply to the last request, the
 * callback has to be registered before the first request, and requests go out one at a time.
 */
package cz.selvinix.daysyview.ttrs.sync;

import com.sun.jna.Pointer;

import cz.selvinix.daysyview.ttrs.SyncData;
import cz.selvinix.daysyview.ttrs.cycle.MeasurementPair;
import cz.selvinix.daysyview.ttrs.cycle.Register;
import cz.selvinix.daysyview.ttrs.jna.DaysyTTRSLibrary;
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_read_req_t;
import cz.selvinix.daysyview.ttrs.jna.cpr_msg_read_res_t;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadRequester extends BaseSync<
			cpr_msg_read_res_t, 
			DaysyTTRSLibrary.cpr_callback_read_res_t,
			MeasurementPair> {

	/**
	 * requestRead and parseResponse share this field, so a reply is decoded as the register that
	 * was last requested.
	 */
	public Register step = Register.TR;
	private SyncData daysyData = null;
	private DaysyTTRSLibrary daysyTTRSLibrary;
	private boolean done = false;


	public ReadRequester(DaysyTTRSLibrary daysyTTRSLibrary, SyncData daysyData) {		
		super(daysyData);
		this.daysyTTRSLibrary = daysyTTRSLibrary;
		this.daysyData = daysyData;
	}

	public Boolean isDone() {
		return done;
	}

	public DaysyTTRSLibrary.cpr_callback_read_res_t createCallback() {
		// The callback is kept in the inherited field so it stays reachable while native code may
		// still call it.
		callback = new DaysyTTRSLibrary.cpr_callback_read_res_t() {
			@Override
			public void apply(cpr_msg_read_res_t response, Pointer user_data) {
				parseResponse(response);
				// The listener learns here whether the full register sequence has been read.
				getOnResult().invoke(isDone());
			}
		};

		return getCallback();
	}

	public void requestRead() {
		cpr_msg_read_req_t request = new cpr_msg_read_req_t();
		// The address and length come from the current step, so step must already point at the
		// wanted register.
		request.address = Register.address(step);
		request.dataCount = Register.dataCount(step);
		
		daysyTTRSLibrary.cprSendReadReq(request);
	}

	public MeasurementPair parseResponse(cpr_msg_read_res_t response) {
		// Native byte order matches how the stored-time registers below are read as 4-byte ints.
		ByteBuffer responseData = ByteBuffer.wrap(response.data);
		responseData.order(ByteOrder.nativeOrder());
		switch (step) {
			// time and date registers hold BCD-encoded digits
			case TR:
				// Packed BCD: the low nibble holds units and bits 4-6 hold tens, so 0x59 gives 9 +
				// 5*10 = 59.
				daysyData.getReadRTC().getRtcTime().second = (response.data[0] & 0x0F) + (((response.data[0] & 0x70) >> 4) * 10);
				daysyData.getReadRTC().getRtcTime().minute = (response.data[1] & 0x0F) + (((response.data[1] & 0x70) >> 4) * 10);
				daysyData.getReadRTC().getRtcTime().hour = (response.data[2] & 0x0F) + (((response.data[2] & 0x70) >> 4) * 10); 

	            // PM flag
	            if ((response.data[2] & 0x80) >> 4 != 0) {
	                // Bit 7 marks PM, so 0x81 decodes to hour 1 and then becomes 13; 0x92 (12 PM) stays 12.
	                daysyData.getReadRTC().getRtcTime().hour = daysyData.getReadRTC().getRtcTime().hour % 12 + 12;
	            }
				break;

			case DR:
				// Day keeps two tens bits and month keeps one, so day 0x31 gives 31 and month 0x12
				// gives 12. The year uses the full high nibble, so 0x24 gives 24.
				daysyData.getReadRTC().getRtcTime().day = (response.data[0] & 0x0F) + (((response.data[0] & 0x30) >> 4) * 10);
				daysyData.getReadRTC().getRtcTime().month = (response.data[1] & 0x0F) + (((response.data[1] & 0x10) >> 4) * 10);
				daysyData.getReadRTC().getRtcTime().year = (response.data[2] & 0x0F) + (((response.data[2] & 0xF0) >> 4) * 10);
				break;

			case YEAR:
				// Each stored-time register fills one field from the first four bytes of the
				// reply.
				daysyData.getReadRTC().getStoredTime().year = responseData.getInt();
				break;

			case MONTH:
				daysyData.getReadRTC().getStoredTime().month = responseData.getInt();
				break;

			case DAY:
				daysyData.getReadRTC().getStoredTime().day = responseData.getInt();
				break;

			case HOUR:
				daysyData.getReadRTC().getStoredTime().hour = responseData.getInt();
				break;

			case MINUTE:
				daysyData.getReadRTC().getStoredTime().minute = responseData.getInt();
				break;
		}

		// Steps with no case above still advance, so their replies are requested but not stored.
		step = Register.fromOrdinal(step.ordinal() + 1);

		// all registers read: restart from the first one
		if (step.ordinal() >= Register.MINUTE.ordinal() + 1) {
			done = true;
			step = Register.TR;
		}


		// Returns the same shared object the cases mutate, not a copy.
		return daysyData.getReadRTC();
	}

	
}

/*
 * Declares the JNA binding to the native daysy-ttrs library, which is loaded once into INSTANCE.
 * The functions fall into three groups by prefix: cph works on buffers of short samples, cl on
 * frames and single bytes, and cpr on request and response messages built from this package's
 * Structure classes. Each group has an init function and takes Java callbacks that native code
 * calls. The callback signatures mirror the next group's entry points: cpr_callback_tx_t matches
 * clTransmitFrame, cl_callback_rx_t matches cprProcessReceivedFrame, cl_callback_tx_buffer_t
 * matches cphEnqueueBuffer, and cph_rx_callback_t yields bytes like those clProcessReceivedByte
 * takes, so the groups can be chained.
 */
package cz.selvinix.daysyview.ttrs.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ShortBuffer;

public interface DaysyTTRSLibrary extends Library {

  String JNA_LIBRARY_NAME = "daysy-ttrs";

  /**
   * Together the four OFS/MASK pairs split a 16-bit record word: T is bits 0 to 9, M is bit 10, C
   * is bit 11 and S is bits 12 to 15. Extract a field as (rec & MASK) >>> OFS, masking before the
   * shift so that a sign-extended short still gives 0 to 15 for S. For example, 0x1C05 gives T=5,
   * M=1, C=1 and S=1.
   */
  int TEMPI_RECORD_T_OFS  = 0;
  int TEMPI_RECORD_T_MASK = 0x03FF;

  int TEMPI_RECORD_M_OFS  = 10;
  int TEMPI_RECORD_M_MASK = 0x0400;

  int TEMPI_RECORD_C_OFS  = 11;
  int TEMPI_RECORD_C_MASK = 0x0800;

  int TEMPI_RECORD_S_OFS  = 12;
  int TEMPI_RECORD_S_MASK = 0xF000;

  /**
   * loadLibrary runs when the interface is initialized. If the library cannot be found it throws
   * UnsatisfiedLinkError, and the interface fails to initialize.
   */
  DaysyTTRSLibrary INSTANCE = Native.loadLibrary(JNA_LIBRARY_NAME, DaysyTTRSLibrary.class);

  byte clTransmitFrame(cl_frame_t frame, IntByReference length);
  /**
   * JNA keeps a callback usable only while its Java object stays strongly reachable. Each
   * registered callback must therefore be held in a field for as long as native code may call it.
   */
  void clRegisterTransmissionBufferCallback(cl_callback_tx_buffer_t transmissionBufferCallback);
  void clRegisterReceptionCallback(cl_callback_rx_t receptionCallback);
  void clInit();
  /**
   * Takes one byte widened to int, while cph_rx_callback_t delivers it as a signed Java byte.
   */
  void clProcessReceivedByte(int rxByte, Pointer parameters);

  byte cphFillTransmitBuffer(ShortBuffer samples, int size);
  /** Enqueues a buffer of samples. */
  byte cphEnqueueBuffer(Pointer samples, int size, IntByReference pAccepted);
  byte cphDetectSignal(ShortBuffer samples, int size);
  void cphRegisterReceptionCallback(cph_rx_callback_t receptionCallback);
  void cphProcessReceivedBuffer(ShortBuffer samples, int size, Pointer parameters);
  void cphInit();

  void cprProcessReceivedFrame(cl_frame_t rxFrame, int frameLength, Pointer parameters);

  void cprInit();

  void cprRegisterTransmissionCallback(cpr_callback_tx_t cprTxCallback);
  void cprRegisterCallbackReadRes(cpr_callback_read_res_t cactrlReadResCallback);
  void cprRegisterCallbackUpdateRes(cpr_callback_update_res_t cactrlUpdateResCallback);
  void cprRegisterCallbackConfigRes(cpr_callback_config_res_t cactrlConfigResCallback);
  void cprRegisterCallbackStatRes(cpr_callback_stat_res_t cactrlStatResCallback);
  void cprRegisterCallbackCyclesumRes(cpr_callback_cyclesum_res_t cactrlCyclesumResCallback);
  void cprRegisterCallbackCycleRes(cpr_callback_cycle_res_t cactrlCycleResCallback);
  void cprRegisterCallbackFertRes(cpr_callback_fert_res_t cactrlFertResCallback);
  void cprRegisterCallbackControlRes(cpr_callback_control_res_t cactrlControlResCallback);
  void cprRegisterCallbackStartRes(cpr_callback_start_res_t cactrlStartResCallback);
  void cprRegisterCallbackAlterRes(cpr_callback_alter_res_t cactrlAlterResCallback);

  byte cprSendReadReq(cpr_msg_read_req_t readRequest);
  byte cprSendUpdateReq(cpr_msg_update_req_t updateRequest);
  byte cprSendConfigReq();
  byte cprSendStatReq();
  byte cprSendCyclesumReq();
  byte cprSendCycleReq(cpr_msg_cycle_req_t cycleRequest);
  byte cprSendFertReq(cpr_msg_fert_req_t fertRequest);
  byte cprSendControlReq();
  byte cprSendStartReq();
  byte cprSendAlterReq(cpr_msg_alter_req_t alterRequest);

  void lpbPatchInternalCallbacks();

  interface cpr_callback_tx_t extends Callback {
    /**
     * The return byte goes back to native code as the status of the transmit. frame_length is by
     * reference, so native code and Java share the same int.
     */
    byte apply(cl_frame_t tx_frame, IntByReference frame_length);
  }

  interface cpr_callback_alter_res_t extends Callback {
    void apply(cpr_msg_alter_res_t response, Pointer param);
  }

  interface cpr_callback_control_res_t extends Callback {
    void apply(cpr_msg_control_res_t response, Pointer param);
  }

  interface cpr_callback_cyclesum_res_t extends Callback {
    void apply(cpr_msg_cyclesum_res_t response, Pointer param);
  }

  interface cpr_callback_cycle_res_t extends Callback {
    void apply(cpr_msg_cycle_res_t response, Pointer param);
  }

  interface cpr_callback_stat_res_t extends Callback {
    void apply(cpr_msg_stat_res_t response, Pointer param);
  }

  interface cpr_callback_config_res_t extends Callback {
    void apply(cpr_msg_config_res_t response, Pointer param);
  }

  interface cpr_callback_update_res_t extends Callback {
    void apply(cpr_msg_update_res_t response, Pointer param);
  }

  interface cpr_callback_read_res_t extends Callback {
    void apply(cpr_msg_read_res_t response, Pointer param);
  }

  interface cpr_callback_fert_res_t extends Callback {
    void apply(cpr_msg_fert_res_t response, Pointer param);
  }

  interface cpr_callback_start_res_t extends Callback {
    void apply(cpr_msg_start_res_t response, Pointer param);
  }

  interface cl_callback_tx_buffer_t extends Callback {
    /**
     * tx_bytes is an IntByReference the callback can set with setValue for native code to read.
     */
    byte apply(Pointer tx_buffer, int length, IntByReference tx_bytes);
  }

  interface cl_callback_rx_t extends Callback {
    void apply(cl_frame_t rxFrame, int frameLength, Pointer param);
  }

  interface cph_rx_callback_t extends Callback {
    void apply(byte rxByte, Pointer param);
  }

}

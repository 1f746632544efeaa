/*
 * Stand-in for the native library daysy-ttrs: the Daysy thermometer and its protocol stack
 * together, plainly (the device is hardware and its stack cannot be had; see README). The build
 * compiles it with gcc into libdaysy-ttrs.so, which DaysyTTRSLibrary loads through JNA.
 *
 * It exports every function DaysyTTRSLibrary declares, with the structure layouts of the jna/
 * classes (the ALIGN_NONE ones packed). There is no wire: cphDetectSignal reports the device
 * present while the microphone carries a signal, each cprSend*Req queues the device's answer, and
 * each cphProcessReceivedBuffer call hands one queued answer to the callback registered for it.
 * The link layer (cl*) and the frame and buffer hooks do nothing, having no wire to work on.
 *
 * The device's content is read at the first init from the text file that the environment
 * variable DAYSY_TTRS_DEVICE names, one entry a line; other lines are left out:
 *   serial DY42-2024-000117 / version 2.3.1 / crc 48813 / battery 2950 (millivolts)
 *   clock 2024-03-15 07:42:05   the real-time clock, read as its BCD registers TR and DR
 *   stored 2024-03-15 07:30     the time of the last measurement, kept in backup registers
 *   cycle 0 28 15 36.42 36.81   first record, length, ovulation day, pre/post-ovulation means
 *   records 36.35M 36.41MC P    records in order: temperatures with their M and C flags, P for
 *                               a predicted day
 * ALTER requests change the records held in memory, as they would the device's own.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#pragma pack(push, 1)
typedef struct { int32_t crc; char serialNumber[16]; char softwareVersion[16]; } opt_configuration_t;
typedef struct {
  uint8_t useCrc, writeDisabled, timeMultiplier; uint16_t rtcDateOverride, rtcTimeOverride;
  uint8_t showTimeWindow, disableRedMLeds, disableBtnClick, earliestOvDay, lastJackDetection;
  uint16_t firstValidRecord; uint8_t measurementControl, disableJackDet; uint16_t movedStartRecord;
} opt_control_t;
typedef struct {
  uint16_t numberOfClicks, statusViews, measLast, measSuccesses, measTimeouts, measCanceled;
  uint8_t measTimeMin, measTimeMax, measTimeLast, measTimeAvg;
  int32_t measLastSse, measLastCoefA, measLastCoefB; uint16_t measLastWinStart, batteryVoltage;
} opt_statistics_t;
typedef struct {
  int16_t startDay; uint8_t length, lengthTolStart, lengthTolEnd, ovDay, ovDayTolBefore, ovDaySig, ovDayEst,
    postOvLength, postOvMeasNum, preOvMeasNum, mAskDay;
  int16_t postOvTempAvg; uint8_t postOvTempStdDev; int16_t preOvTempAvg; uint8_t preOvTempStdDev, diagStatus;
} core_cycle_t;
typedef struct {
  uint8_t lengthAvg, lengthStdDev, lengthMin, lengthMax, ovDayAvg, ovDayStdDev, ovDayMin, ovDayMinTol, ovDayTolOKNum;
  int16_t ovDayEst; uint8_t postOvLengthAvg, postOvLengthMax, mAskDay; int16_t postOvTempAvg;
  uint8_t postOvTempStdDev; int16_t preOvTempAvg; uint8_t preOvTempStdDev; int16_t preOvTempMax[6];
  uint8_t tempJumpAvg, tempJumpStdDev, shareMonoph, shareCli, numCoitusNearOv;
} core_cyclesum_t;
typedef struct { uint8_t cyclesCount; core_cycle_t cycles[2]; } cpr_msg_cycle_res_t;
#pragma pack(pop)

typedef struct { opt_configuration_t data; } cpr_msg_config_res_t;
typedef struct { opt_control_t data; } cpr_msg_control_res_t;
typedef struct { opt_statistics_t data; } cpr_msg_stat_res_t;
typedef struct { core_cyclesum_t data; } cpr_msg_cyclesum_res_t;
typedef struct {
  char serialNumber[16]; int16_t firstRecordIndex, lastRecordIndex; int8_t firstCycleIndex, lastCycleIndex;
  int16_t firstValidRecIndex;
} cpr_msg_start_res_t;
typedef struct { uint8_t recordsCount; uint16_t records[24]; } cpr_msg_fert_res_t, cpr_msg_update_res_t;
typedef struct { uint16_t newValue; } cpr_msg_alter_res_t;
typedef struct { uint8_t data[4]; } cpr_msg_read_res_t;
typedef struct { uint32_t address; uint8_t dataCount; } cpr_msg_read_req_t;
typedef struct { int16_t index; uint8_t refreshCount, predict; } cpr_msg_update_req_t;
typedef struct { uint8_t startIndex; } cpr_msg_cycle_req_t;
typedef struct { int16_t startIndex; } cpr_msg_fert_req_t;
typedef struct { int16_t index; uint16_t newValue; uint8_t alterTemp, alterStatus, alterMFlag, alterCFlag; } cpr_msg_alter_req_t;
typedef struct { uint8_t data[64]; } cl_frame_t;

typedef void (*response_callback)(void *response, void *param);
typedef void *hook; /* a callback that the stand-in has no wire to call from */

enum { START, CONFIG, READ, STAT, CYCLESUM, CYCLE, FERT, CONTROL, ALTER, UPDATE, KINDS };
#define MAX_CYCLES 64
#define MAX_RECORDS 512
#define QUEUE 16
#define RTC_BASE 0x40002800u
#define PREDICTED 1011 /* a record value of 1001 + the result code 10, a predicted day */

static struct {
  char serial[16], version[16];
  int32_t crc;
  int clock[6], stored[5];
  uint16_t battery;
  int cycleCount, recordCount;
  core_cycle_t cycles[MAX_CYCLES];
  uint16_t records[MAX_RECORDS];
} device;
static int loaded;

typedef struct {
  int kind;
  union {
    cpr_msg_start_res_t start; cpr_msg_config_res_t config; cpr_msg_read_res_t read; cpr_msg_stat_res_t stat;
    cpr_msg_cyclesum_res_t cyclesum; cpr_msg_cycle_res_t cycle; cpr_msg_fert_res_t fert;
    cpr_msg_control_res_t control; cpr_msg_alter_res_t alter; cpr_msg_update_res_t update;
  } msg;
} answer_t;
static answer_t queue[QUEUE];
static int queueHead, queueCount;
static response_callback callbacks[KINDS];

static void loadDevice(void) {
  const char *path = getenv("DAYSY_TTRS_DEVICE");
  FILE *f = path ? fopen(path, "r") : NULL;
  char line[1024], text[64], *token, *end;
  double pre, post;
  int c[3];
  loaded = 1;
  if (!f) { fprintf(stderr, "daysy-ttrs stand-in: no device content file (DAYSY_TTRS_DEVICE)\n"); return; }
  while (fgets(line, sizeof line, f)) {
    if (sscanf(line, "serial %63s", text) == 1) strncpy(device.serial, text, 16);
    else if (sscanf(line, "version %63s", text) == 1) strncpy(device.version, text, 16);
    else if (sscanf(line, "crc %d", &device.crc) == 1) continue;
    else if (sscanf(line, "battery %d", &c[0]) == 1) device.battery = (uint16_t) c[0];
    else if (sscanf(line, "clock %d-%d-%d %d:%d:%d", &device.clock[0], &device.clock[1], &device.clock[2],
                    &device.clock[3], &device.clock[4], &device.clock[5]) == 6) continue;
    else if (sscanf(line, "stored %d-%d-%d %d:%d", &device.stored[0], &device.stored[1], &device.stored[2],
                    &device.stored[3], &device.stored[4]) == 5) continue;
    else if (sscanf(line, "cycle %d %d %d %lf %lf", &c[0], &c[1], &c[2], &pre, &post) == 5 && device.cycleCount < MAX_CYCLES) {
      core_cycle_t *cycle = &device.cycles[device.cycleCount++];
      cycle->startDay = (int16_t) c[0];
      cycle->length = (uint8_t) c[1];
      cycle->ovDay = cycle->ovDayEst = (uint8_t) c[2];
      cycle->postOvLength = (uint8_t) (c[1] - c[2]);
      cycle->preOvTempAvg = (int16_t) (pre * 100 + 0.5);
      cycle->postOvTempAvg = (int16_t) (post * 100 + 0.5);
    } else if (strncmp(line, "records ", 8) == 0) {
      for (token = strtok(line + 8, " \t\r\n"); token && device.recordCount < MAX_RECORDS; token = strtok(NULL, " \t\r\n")) {
        /* bits 0-9 the value (hundredths of a degree less 32.00), bit 10 M, bit 11 C */
        int value = (int) (strtod(token, &end) * 100 + 0.5) - 3200;
        if (*token == 'P') value = PREDICTED;
        device.records[device.recordCount++] = (uint16_t) ((value & 0x03FF) | (strchr(end, 'M') ? 0x0400 : 0)
                                                           | (strchr(end, 'C') ? 0x0800 : 0));
      }
    }
  }
  fclose(f);
}

static answer_t *answer(int kind) {
  answer_t *a;
  if (queueCount == QUEUE) return NULL;
  a = &queue[(queueHead + queueCount++) % QUEUE];
  memset(a, 0, sizeof *a);
  a->kind = kind;
  return a;
}

static uint8_t bcd(int value) { return (uint8_t) ((value / 10) << 4 | value % 10); }

static int isMeasured(uint16_t record) { return (record & 0x03FF) < 1001; }

/* Physical layer: samples in and out. */
void cphInit(void) { if (!loaded) loadDevice(); }
void cphRegisterReceptionCallback(hook callback) { (void) callback; }

int8_t cphDetectSignal(const int16_t *samples, int size) {
  for (int i = 0; i < size; i++) if (samples[i] > 64 || samples[i] < -64) return 1;
  return 0;
}

void cphProcessReceivedBuffer(const int16_t *samples, int size, void *parameters) {
  answer_t a;
  if (queueCount == 0) return;
  a = queue[queueHead];
  queueHead = (queueHead + 1) % QUEUE;
  queueCount--;
  if (callbacks[a.kind]) callbacks[a.kind](&a.msg, parameters);
}

int8_t cphFillTransmitBuffer(int16_t *samples, int size) { memset(samples, 0, (size_t) size * 2); return 0; }
int8_t cphEnqueueBuffer(const int16_t *samples, int size, int32_t *pAccepted) { *pAccepted = size; return 0; }

/* Link layer: framing, which a device without a wire does not need. */
void clInit(void) {}
void clRegisterTransmissionBufferCallback(hook callback) { (void) callback; }
void clRegisterReceptionCallback(hook callback) { (void) callback; }
int8_t clTransmitFrame(cl_frame_t *frame, int32_t *length) { return 0; }
void clProcessReceivedByte(int rxByte, void *parameters) {}
void lpbPatchInternalCallbacks(void) {}

/* Protocol layer: requests, and the device's answers to them. */
void cprInit(void) {
  queueHead = queueCount = 0;
  memset(callbacks, 0, sizeof callbacks);
}
void cprRegisterTransmissionCallback(hook callback) { (void) callback; }
void cprProcessReceivedFrame(cl_frame_t *rxFrame, int frameLength, void *parameters) {}
void cprRegisterCallbackStartRes(response_callback callback) { callbacks[START] = callback; }
void cprRegisterCallbackConfigRes(response_callback callback) { callbacks[CONFIG] = callback; }
void cprRegisterCallbackReadRes(response_callback callback) { callbacks[READ] = callback; }
void cprRegisterCallbackStatRes(response_callback callback) { callbacks[STAT] = callback; }
void cprRegisterCallbackCyclesumRes(response_callback callback) { callbacks[CYCLESUM] = callback; }
void cprRegisterCallbackCycleRes(response_callback callback) { callbacks[CYCLE] = callback; }
void cprRegisterCallbackFertRes(response_callback callback) { callbacks[FERT] = callback; }
void cprRegisterCallbackControlRes(response_callback callback) { callbacks[CONTROL] = callback; }
void cprRegisterCallbackAlterRes(response_callback callback) { callbacks[ALTER] = callback; }
void cprRegisterCallbackUpdateRes(response_callback callback) { callbacks[UPDATE] = callback; }

int8_t cprSendStartReq(void) {
  answer_t *a = answer(START);
  if (!a) return 1;
  memcpy(a->msg.start.serialNumber, device.serial, 16);
  a->msg.start.lastRecordIndex = (int16_t) (device.recordCount - 1);
  a->msg.start.lastCycleIndex = (int8_t) (device.cycleCount - 1);
  return 0;
}

int8_t cprSendConfigReq(void) {
  answer_t *a = answer(CONFIG);
  if (!a) return 1;
  a->msg.config.data.crc = device.crc;
  memcpy(a->msg.config.data.serialNumber, device.serial, 16);
  memcpy(a->msg.config.data.softwareVersion, device.version, 16);
  return 0;
}

int8_t cprSendControlReq(void) { return answer(CONTROL) ? 0 : 1; }

int8_t cprSendReadReq(const cpr_msg_read_req_t *request) {
  answer_t *a = answer(READ);
  uint8_t *data;
  if (!a) return 1;
  data = a->msg.read.data;
  if (request->address == RTC_BASE) { /* TR: seconds, minutes, hours */
    data[0] = bcd(device.clock[5]); data[1] = bcd(device.clock[4]); data[2] = bcd(device.clock[3]);
  } else if (request->address == RTC_BASE + 0x04) { /* DR: day, month, year */
    data[0] = bcd(device.clock[2]); data[1] = bcd(device.clock[1]); data[2] = bcd(device.clock[0] % 100);
  } else if (request->address >= RTC_BASE + 0x54 && request->address <= RTC_BASE + 0x64) { /* backup registers */
    memcpy(data, &device.stored[(request->address - RTC_BASE - 0x54) / 4], 4);
  }
  return 0;
}

int8_t cprSendStatReq(void) {
  answer_t *a = answer(STAT);
  opt_statistics_t *stat;
  if (!a) return 1;
  stat = &a->msg.stat.data;
  for (int i = 0; i < device.recordCount; i++) {
    if (!isMeasured(device.records[i])) continue;
    stat->measSuccesses++;
    stat->measLast = device.records[i];
  }
  stat->batteryVoltage = device.battery;
  return 0;
}

int8_t cprSendCyclesumReq(void) {
  answer_t *a = answer(CYCLESUM);
  core_cyclesum_t *sum;
  int n = device.cycleCount, length = 0, ovDay = 0, postOvLength = 0, pre = 0, post = 0;
  if (!a) return 1;
  sum = &a->msg.cyclesum.data;
  if (n == 0) return 0;
  sum->lengthMin = sum->ovDayMin = 255;
  for (int i = 0; i < n; i++) {
    core_cycle_t *c = &device.cycles[i];
    length += c->length; ovDay += c->ovDay; postOvLength += c->postOvLength;
    pre += c->preOvTempAvg; post += c->postOvTempAvg;
    if (c->length < sum->lengthMin) sum->lengthMin = c->length;
    if (c->length > sum->lengthMax) sum->lengthMax = c->length;
    if (c->ovDay < sum->ovDayMin) sum->ovDayMin = c->ovDay;
    if (c->postOvLength > sum->postOvLengthMax) sum->postOvLengthMax = c->postOvLength;
  }
  sum->lengthAvg = (uint8_t) (length / n);
  sum->ovDayAvg = (uint8_t) (ovDay / n);
  sum->ovDayEst = (int16_t) (ovDay / n);
  sum->postOvLengthAvg = (uint8_t) (postOvLength / n);
  sum->preOvTempAvg = (int16_t) (pre / n);
  sum->postOvTempAvg = (int16_t) (post / n);
  return 0;
}

int8_t cprSendCycleReq(const cpr_msg_cycle_req_t *request) {
  answer_t *a = answer(CYCLE);
  if (!a) return 1;
  for (int i = request->startIndex; i < device.cycleCount && a->msg.cycle.cyclesCount < 2; i++)
    a->msg.cycle.cycles[a->msg.cycle.cyclesCount++] = device.cycles[i];
  return 0;
}

/* Up to 24 records from index on, as FERT and UPDATE answer them. */
static void copyRecords(cpr_msg_fert_res_t *response, int index, int count) {
  for (int i = index; i >= 0 && i < device.recordCount && response->recordsCount < count && response->recordsCount < 24; i++)
    response->records[response->recordsCount++] = device.records[i];
}

int8_t cprSendFertReq(const cpr_msg_fert_req_t *request) {
  answer_t *a = answer(FERT);
  if (!a) return 1;
  copyRecords(&a->msg.fert, request->startIndex, 24);
  return 0;
}

int8_t cprSendAlterReq(const cpr_msg_alter_req_t *request) {
  answer_t *a = answer(ALTER);
  uint16_t mask = (uint16_t) ((request->alterTemp ? 0x03FF : 0) | (request->alterMFlag ? 0x0400 : 0)
                              | (request->alterCFlag ? 0x0800 : 0) | (request->alterStatus ? 0xF000 : 0));
  if (!a) return 1;
  if (request->index >= 0 && request->index < device.recordCount) {
    uint16_t *record = &device.records[request->index];
    *record = (uint16_t) ((*record & ~mask) | (request->newValue & mask));
    a->msg.alter.newValue = *record;
  }
  return 0;
}

int8_t cprSendUpdateReq(const cpr_msg_update_req_t *request) {
  answer_t *a = answer(UPDATE);
  if (!a) return 1;
  copyRecords(&a->msg.update, request->index, request->refreshCount);
  return 0;
}

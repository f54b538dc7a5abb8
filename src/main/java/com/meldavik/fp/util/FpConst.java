/*
 * Collects integer codes in separate numbering groups, plus two byte-level helpers. Failure codes
 * are negative, in three ranges that never share a value. Protocol bytes, command codes and
 * message codes are positive and reuse values across groups, so a bare number means something only
 * once its group is known. crc8 builds an 8-bit CRC by feeding bytes one at a time through crc8b.
 * ConvertID2 copies a 512-byte template behind a two-byte header, has FlipID2 mirror its points in
 * place, then stores a byte sum of the result in the header.
 */
package com.meldavik.fp.util;

public class FpConst {
    /**
     * The TCY_ and DOG_ codes form one gapless run from 0 down to -22, with 0 meaning success. The
     * DOG_ codes take -19 to -21 inside that run rather than a range of their own.
     */
    public static final int TCY_SUCC = 0;
    public static final int TCY_FAIL = (-1);
    public static final int TCY_ERRO = (-2);
    public static final int TCY_PARA = (-3);
    public static final int TCY_EMPT = (-4);
    public static final int TCY_NOFP = (-5);
    public static final int TCY_NSAM = (-6);
    public static final int TCY_NMAT = (-7);
    public static final int TCY_NMEM = (-8);
    public static final int TCY_FLSH = (-9);
    public static final int TCY_NODV = (-10);
    public static final int TCY_TOLV = (-11);
    public static final int TCY_NSUP = (-12);
    public static final int TCY_TMOT = (-13);
    public static final int TCY_BUSY = (-14);
    public static final int TCY_NLNK = (-15);
    public static final int TCY_LESS = (-16);
    public static final int TCY_CNCL = (-17);
    public static final int TCY_FILE = (-18);
    public static final int DOG_NONE = (-19);
    public static final int DOG_TMOT = (-20);
    public static final int DOG_BIND = (-21);
    public static final int TCY_NOT_EXISTS = -22;

    /**
     * These six codes sit at -201 to -206, well below the -22 end of the run above and the -100 to
     * -104 RET_ codes, so the three negative ranges never share a value.
     */
    public static final int TCY_TOO_LEFT = (-201);
    public static final int TCY_TOO_RIGHT = (-202);
    public static final int TCY_TOO_UP = (-203);
    public static final int TCY_TOO_DOWN = (-204);
    public static final int TCY_TOO_WET = (-205);
    public static final int TCY_TOO_DRY = (-206);

    /**
     * These are the positive step codes 1, 2, 3, 4 and 6. The value 5 is unassigned, and the
     * declarations are not in numeric order.
     */
    public static final int TCY_CAPTUREIMAGE = (1);
    public static final int TCY_GETIMAGE = (4);
    public static final int TCY_ENROLL_START = (2);
    public static final int TCY_MOREIMAGE = (3);
    public static final int TCY_VERIFY_START = (6);

    public static final int COM_HDR = 0x7E;
    public static final int LSR_AES = 0xA0;
    /**
     * Char literals widen to their character codes: 'B' is 66 and 'b' is 98, so each upper/lower
     * pair differs by 32.
     */
    public static final int LSR_BIN = 'B';
    public static final int LSR_SPT = 'S';
    public static final int LSB_BIN = 'b';
    public static final int LSB_SPT = 's';
    public static final int LSR_SPEC = 0x00;
    public static final int LSR_INFO = 0x61;
    public static final int LSR_BAUD = 0x62;
    public static final int LSR_REGI = 0x63;
    public static final int LSR_VERI = 0x64;
    public static final int LSR_FLSR = 0x65;
    public static final int LSR_DITO = 0x67;
    public static final int LSR_LINK = 0x68;
    public static final int LSR_STEP = 0x69;
    public static final int LSR_HINT = 0x6a;
    public static final int LSR_FCFG = 0x6b;
    public static final int LSR_RREG = 0x6c;
    public static final int LSR_SCFG = 0x71;
    public static final int LSR_LOAD = 0x72;
    public static final int LSR_HARD = 0x73;
    public static final int LSR_CTRL = 0x74;
    public static final int LSR_RSTX = 0x75;
    public static final int LSR_CBRT = 0x76;
    public static final int LSR_CAPT = 0x80;
    public static final int LSR_PIMG = 0x81;
    public static final int LSR_MNUT = 0x82;
    public static final int LSR_MTCH = 0x83;
    public static final int LSR_RXGT = 0x91;
    public static final int LSR_OPAY = 0x92;
    public static final int LSR_STRS = 0x93;
    public static final int LSR_KBGN = 0x94;
    public static final int LSR_KBUF = 0x95;
    /**
     * Values repeat across these byte groups. LSB_LINK and LSR_SPEC are both 0x00, LSB_BIN ('b',
     * 0x62) equals LSR_BAUD, and LSB_SPT ('s', 0x73) equals LSR_HARD, so a byte alone does not
     * tell which group it came from.
     */
    public static final int LSB_LINK = 0x00;
    public static final int LSB_INFO = 0x01;
    public static final int LSB_WRSN = 0x06;
    public static final int LSB_RDSN = 0x07;
    public static final int LSB_CTRL = 0x0f;
    public static final int LSB_SCFG = 0x13;
    public static final int LSB_DITO = 0x14;
    public static final int LSB_RREG = 0x15;
    public static final int LSB_CAPT = 0x22;
    public static final int LSB_MNUT = 0x23;
    /**
     * The LSE_ codes are positive and run from 0x00 to 0x0e without a gap, plus 0xff. Stored in a
     * Java byte, LSE_BUSY reads as -1, the same number as TCY_FAIL, so mask with 0xFF before
     * comparing such a byte.
     */
    public static final int LSE_SUCC = 0x00;
    public static final int LSE_FAIL = 0x01;
    public static final int LSE_ERRO = 0x02;
    public static final int LSE_TMOT = 0x03;
    public static final int LSE_NODV = 0x04;
    public static final int LSE_FLSH = 0x05;
    public static final int LSE_NOFP = 0x06;
    public static final int LSE_NOSM = 0x07;
    public static final int LSE_NOMT = 0x08;
    public static final int LSE_EPLB = 0x09;
    public static final int LSE_TOLV = 0x0a;
    public static final int LSE_NMEM = 0x0b;
    public static final int LSE_NSUP = 0x0c;
    public static final int LSE_LESS = 0x0d;
    public static final int LSE_CNCL = 0x0e;
    public static final int LSE_BUSY = 0xff;
    /**
     * The HID_ codes run from 0 to 11 without a gap. The HID_IDC_ group below is a separate
     * numbering whose values repeat these: HID_IDC_INIT and HID_RIMG are both 1, and HID_IDC_INFO
     * and HID_CTRL are both 3.
     */
    public static final int HID_VRSN = 0;
    public static final int HID_RIMG = 1;
    public static final int HID_PRES = 2;
    public static final int HID_CTRL = 3;
    public static final int HID_BOOT = 4;
    public static final int HID_RDSN = 5;
    public static final int HID_WTSN = 6;
    public static final int HID_RFLS = 7;
    public static final int HID_WFLS = 8;
    public static final int HID_RREG = 9;
    public static final int HID_WREG = 10;
    public static final int HID_TEST = 11;
    /**
     * The HID_IDC_ values are not declared in numeric order. 0x50 comes before 0x14, and the 0x44
     * to 0x48 block comes after 0x55.
     */
    public static final int HID_IDC_INIT = 0x01;
    public static final int HID_IDC_INFO = 0x03;
    public static final int HID_IDC_ID = 0x04;
    public static final int HID_IDC_IMG = 0x10;
    public static final int HID_IDC_FEA = 0x13;
    public static final int HID_IDC_FEA_ENCRY = 0x50;
    public static final int HID_IDC_FEA_IMG = 0x14;
    public static final int HID_IDC_IS_PRESS = 0x15;
    public static final int HID_IDC_DEV_SEARCH = 0x18;
    public static final int HID_IDC_USER_DELETE = 0x19;
    public static final int HID_IDC_GET_FINGER_DATA = 0x20;
    public static final int HID_IDC_REGISTER = 0x21;
    public static final int HID_IDC_REGISTER_IN_DEV = 0x22;
    public static final int HID_IDC_LED = 0x23;
    public static final int HID_IDC_BAUDRATE = 0x24;
    public static final int HID_IDC_IS_KEY_EXIST = 0x25;
    public static final int HID_IDC_COS_DOWN = 0x30;
    public static final int HID_IDC_COS_UPDATE = 0x31;
    public static final int HID_IDC_MAIN_KEY = 0x40;
    public static final int HID_IDC_GET_SECRET = 0x41;
    public static final int HID_IDC_WORK_KEY = 0x42;
    public static final int HID_IDC_FEA_IMG_COMPRESS = 0x51;
    public static final int HID_IDC_ENCRYPT_DATA = 0x52;
    public static final int HID_IDC_DECRYPT_DATA = 0x53;
    public static final int HID_IDC_DECOMPRESS_DATA = 0x55;
    public static final int HID_IDC_HINT = 0x44;
    public static final int HID_IDC_MATCH_1 = 0x45;
    public static final int HID_IDC_MATCH_2 = 0x46;
    public static final int HID_IDC_MATCH_1_ENCRYPT = 0x47;
    public static final int HID_IDC_MATCH_2_ENCRYPT = 0x48;

    public static final int CMD_LNKOK = 0;
    public static final int CMD_RESET = 1;
    public static final int CMD_GETSN = 2;
    public static final int CMD_SETSN = 3;
    public static final int CMD_RDIMG = 4;
    public static final int CMD_RDFLS = 5;
    public static final int CMD_WRFLS = 6;
    public static final int CMD_BOOTL = 7;
    public static final int CMD_HINTS = 8;
    public static final int CMD_FPHDR = 9;
    public static final int CMD_RDSPEC = 0x0B;
    public static final int CMD_WRSPEC = 0x0C;
    public static final int CMD_RDREG = 0x52;
    public static final int CMD_WTREG = 0x57;
    /**
     * Some values here exceed one byte: 0x80f0, 0x80f2, 0x80f4, 0x80f5 and 0x80f8. A (byte) cast
     * keeps only the low byte, so (byte) CMD_RFLMU gives 0xF0 and drops the 0x80 above it.
     */
    public static final int CMD_RFLMU = 0x80f0;
    public static final int CMD_WFLMU = 0XF1;
    public static final int CMD_RSRMU = 0x80f2;
    public static final int CMD_WSRMU = 0XF3;
    public static final int CMD_MSRMU = 0x80f4;
    public static final int CMD_MAXLB = 0x80f5;
    public static final int CMD_SUBCT = 0xF6;
    public static final int HRD_TEST = 0XF7;
    public static final int RD_DEVSN = 0x80f8;
    public static final int WR_DEVSN = 0XF9;
    public static final int WR_FLSPG = 0XFA;

    /**
     * This command group reuses values from the other groups. For example, 0x10 is also
     * HID_IDC_IMG and 0xF1 is also CMD_WFLMU, so a code must be read together with the group its
     * caller uses.
     */
    public static final int ICBC_CMD_DEVICE_INIT = 0x01;
    public static final int ICBC_CMD_DEVICE_FORMAT = 0x02;
    public static final int ICBC_CMD_GET_DEVICE_INFO = 0x03;
    public static final int ICBC_CMD_GET_DEVICE_ID = 0x04;
    public static final int ICBC_CMD_SET_DMK = 0x05;
    public static final int ICBC_CMD_SET_WORK_KEY = 0x06;
    public static final int ICBC_CMD_GET_KEY_INFO = 0x07;
    public static final int ICBC_CMD_SET_SM2 = 0x09;
    public static final int ICBC_CMD_GET_IMAGE = 0x10;
    public static final int ICBC_CMD_DO_FEATURE = 0x11;
    public static final int ICBC_CMD_DO_TEMPLATE = 0x12;
    public static final int ICBC_CMD_DO_FEATURE_2 = 0x13;
    public static final int ICBC_CMD_GET_IMAGE_BUF = 0x14;
    public static final int ICBC_CMD_TOUCH_TEST = 0x15;
    public static final int ICBC_CMD_IMAGE_QUALITY = 0x16;
    public static final int ICBC_CMD_GET_IMAGE_SM2 = 0x17;
    public static final int ICBC_CMD_DO_FEATURE_1_SM2 = 0x18;
    public static final int ICBC_CMD_DO_FEATURE_2_SM2 = 0x19;
    public static final int ICBC_CMD_DO_TEMPLET_SM2 = 0x1A;
    public static final int ICBC_CMD_WR_EXFLASH = 0x20;
    public static final int ICBC_CMD_RD_EXFLASH = 0x21;
    public static final int ICBC_CMD_ERASE_EXFLASH = 0x22;
    public static final int ICBC_CMD_HINT = 0x23;
    public static final int ICBC_CMD_AMEND_BAUDRATE = 0x24;
    public static final int ICBC_CMD_DEVTYPE = 0x25;
    public static final int ICBC_CMD_FIRMWARE_DOWNLOAD = 0x30;
    public static final int ICBC_CMD_FIRMWARE_CHK = 0x31;
    public static final int ICBC_CMD_CRYFIRMW_DOWNLOAD = 0x77;
    public static final int ICBC_CMD_BOOTLOAD = 0XF0;
    public static final int ICBC_CMD_SET_DFK = 0XF1;
    public static final int ICBC_CMD_SET_DEVICE_ID = 0XF2;
    public static final int ICBC_CMD_GET_KEY = 0XF3;
    public static final int ICBC_CMD_HARD_TEST = 0XF4;

    /**
     * The MSG_ values are not contiguous. 3 and 13 to 18 are unassigned, and 12 is declared before
     * 11.
     */
    public static final int MSG_SUCCESS = 0;
    public static final int MSG_FAILURE = 1;
    public static final int MSG_INVALID_VALUE = 2;
    public static final int MSG_ERROR = 4;
    public static final int MSG_ENROLL_START = 5;
    public static final int MSG_VERIFY_START = 6;
    public static final int MSG_BADIMAGE = 7;
    public static final int MSG_MOREIMAGE = 8;
    public static final int MSG_NOTEXIST = 9;
    public static final int MSG_CAPTUREIMAGE = 10;
    public static final int MSG_DETECTIMAGE = 12;
    public static final int MSG_SENSOR_FAILURE = 11;
    public static final int MSG_NOT_SUPPORTED_PARAM = 19;
    public static final int MSG_MEMORY_ERROR = 20;

    public static final int RET_NO_CONNECTION = -100;  // 无法连接到指纹识别设备
    public static final int RET_IMAGE_ERROR = -101;    // 图像捕获错误
    public static final int RET_TIMEOUT = -102;        // 该操作超时
    public static final int RET_CANCEL = -103;        // 指纹注册或认证操作被取消
    public static final int RET_LINK = -104;

    /**
     * This CMD_ group shares both its prefix and its values with the earlier CMD_ group. CMD_NONE
     * and CMD_LNKOK are both 0, and CMD_SETBAUD and CMD_RESET are both 1. CMD_GETTEMPLATE (23) is
     * also declared after 24.
     */
    public static final int CMD_NONE = 0;
    public static final int CMD_SETBAUD = 1;
    public static final int CMD_SETSLEVEL = 2;
    public static final int CMD_SETENROLL = 4;
    public static final int CMD_SETVERIFY = 5;
    public static final int CMD_SETTEMPLATE = 6;
    public static final int CMD_SETDELETE = 8;
    public static final int CMD_SETENROLLIMAGECOUNT = 12;
    public static final int CMD_QUERYTEMPLATE = 19;
    public static final int CMD_GETBAUD = 20;
    public static final int CMD_GETSLEVEL = 21;
    public static final int CMD_GETCOUNT = 24;
    public static final int CMD_GETTEMPLATE = 23;
    public static final int CMD_GETUID = 29;

    /**
     * The RET_ values are not a fixed offset from the CMD_ codes they share names with.
     * CMD_SETBAUD (1) pairs by name with 39 and CMD_GETBAUD (20) with 40, so pairing must go by
     * name, not by arithmetic.
     */
    public static final int RET_SETBAUD = 39;
    public static final int RET_GETBAUD = 40;
    public static final int RET_SETTEMPLATE = 41;
    public static final int RET_GETTEMPLATE = 42;
    public static final int RET_SETSLEVEL = 44;
    public static final int RET_SETDELETE = 45;
    public static final int RET_SETVERIFY = 46;
    public static final int RET_GETCOUNT = 49;
    public static final int RET_QUERYTEMPLATE = 50;
    public static final int RET_GETSLEVEL = 52;
    public static final int RET_IMAGEPARAM = 56;
    public static final int RET_IMAGELINE = 57;
    public static final int RET_SETENROLL = 47;
    public static final int RET_SETENROLLIMAGECOUNT = 64;
    public static final int RET_GETUID = 65;
    public static final int RET_GETVTEMPLATE = 80;

    /**
     * Folds one byte into a running 8-bit CRC. It XORs the byte in, then for each of 8 bits shifts
     * right once, XORing 0x8C after the shift whenever the bit shifted out was 1. For example,
     * crc8b(0x01, 0) passes through 0x8C, 0x46, 0x23, 0x9D, 0xC2, 0x61 and 0xBC, and returns 0x5E.
     */
    public static byte crc8b(byte ch, byte crc) {
        int j;
        crc = (byte) (ch ^ crc);
        for (j = 0; j < 8; ++j) {
            if ((crc & 0x01) != 0) {
                // The & 0xFF stops sign extension. Without it, a byte such as 0x8C becomes the int
                // 0xFFFFFF8C, and >>> 1 would leave 0xC6 in the low byte instead of 0x46.
                crc = (byte) (((crc & 0xFF) >>> 1) ^ 0x8C);
            } else {
                crc = (byte) ((crc & 0xFF) >>> 1);
            }
        }
        return crc;
    }

    /**
     * nLen is the number of bytes taken from index 0, not an offset. A count of zero or below
     * returns 0, and a count beyond the array length throws.
     */
    public static byte crc8(byte[] pSrc, int nLen) {
        // The CRC starts at 0 and bytes are folded from index 0 upward. So crc8 over the single
        // byte 0x01 equals crc8b(0x01, 0), which is 0x5E.
        int nPos = 0;
        byte bCRC = 0;
        while (nLen-- > 0) {
            bCRC = crc8b(pSrc[nPos++], bCRC);
        }
        return bCRC;
    }

    /**
     * pSrc must hold at least 512 bytes or arraycopy throws; any extra bytes are ignored. The
     * result is a new 514-byte array: byte 0 is 0x01, byte 1 is a checksum, and bytes 2 to 513
     * hold the possibly flipped template. pSrc itself is not modified.
     */
    public static byte[] ConvertID2(byte[] pSrc, int byID2ID) {
        int i, k;
        int nLen = 512;
        byte[] pDst = new byte[nLen + 2];
        // Because the template starts at index 2 here, FlipID2's fixed offsets 21 and 31 fall on
        // bytes 19 and 29 of pSrc.
        System.arraycopy(pSrc, 0, pDst, 2, nLen);
        FlipID2(pDst, byID2ID);
        pDst[0] = 0x01;
        k = 0;
        // The checksum is an 8-bit sum of the 512 template bytes, taken after the flip, so it
        // matches the data actually returned. For example, payload bytes 0xF0 and 0x20 with the
        // rest zero give 0x110 & 0xFF = 0x10.
        for (i = 0; i < nLen; ++i)
            k = ((0xFF & (k & 0xFF)) + (0xFF & pDst[i + 2])) & 0xFF;
        pDst[1] = (byte) k;
        return pDst;
    }

    /**
     * Mirrors a point list in place according to the two low bits of byID2ID. Bit 0 mirrors x and
     * bit 1 mirrors y; when both are set, they apply in that order. A value of 0 returns at once
     * without touching the array. Every path returns 1.
     */
    public static int FlipID2(byte[] pID2, int byID2ID) {
        int nCnt;
        int nPos;
        int nVal, dx, dy, angle;
        if (byID2ID == 0)
            return 1;

        nPos = 21;
        // The point count is byte 21, and points follow from index 31 at 4 bytes each, so point i
        // starts at 31 + 4i. The array must reach 31 + 4n bytes for n points.
        nCnt = pID2[nPos];      ////取得点数
        for (int i = 0, nPos1; i < nCnt; i++) {
            nPos1 = 31 + (i << 2);
            //取得坐标，角度
            dx = (0xFF) & pID2[nPos1];
            // Byte 0 is x, while y and angle are 9-bit values. Their low 8 bits sit in bytes 1 and
            // 2, and their ninth bits in bits 0 and 1 of byte 3. For example, byte 1 = 0x2C with
            // byte 3 bit 0 set gives y = 300.
            dy = ((0xFF) & pID2[nPos1 + 1]) + (pID2[nPos1 + 3] & 1 & 0xFF) * 256;
            angle = ((0xFF) & pID2[nPos1 + 2]) + (((pID2[nPos1 + 3] & 0xFF) >> 1) & 1 & 0xFF) * 256;

            //做坐标变换
            if ((byID2ID & 1) != 0) {
                dx = 0xFF - dx;
                angle = 180 - angle;
                if (angle < 0) angle += 360;
            }
            // Mirroring y: y = 300 and angle = 90 become y = 59 and angle = 270. When both bits
            // are set, this step works on the angle already changed by the x step.
            if ((byID2ID >> 1 & 1) != 0) {
                dy = 359 - dy;
                angle = 360 - angle;
                if (angle < 0) angle += 360;
            }
            // 存回
            pID2[nPos1] = (byte) dx;
            pID2[nPos1 + 1] = (byte) (dy & 0xFF);
            pID2[nPos1 + 2] = (byte) (angle & 0xFF);
            // Byte 3 is rebuilt rather than patched. Bit 1 takes the angle's ninth bit, bit 0
            // takes y's ninth bit, and the top six bits are forced to 1 whatever they held. For
            // example, y = 59 and angle = 270 give 0xFE.
            nVal = ((angle >> 8 & 1) << 1) | (dy >> 8 & 1) | 0xFC;
            pID2[nPos1 + 3] = (byte) nVal;
        }
        return 1;
    }

}

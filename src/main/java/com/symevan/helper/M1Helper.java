/*
 * Builds space-separated hex command strings for M1 cards, and sends block reads and writes
 * through Settings.getDataWithCipherCode. Each builder appends a fixed three-byte prefix, then
 * block or sector numbers as lowercase hex, password-type codes, and payload hex with spaces
 * removed. It then reformats the whole string as "xx xx xx". The receive* builders choose their
 * prefix from the algorithm argument, and the others use fixed prefixes. The class keeps no state;
 * the constants are public, mutable statics.
 */
package com.symevan.helper;

import com.symevan.Settings;

/**
 * M1卡指令生成及发送帮助类
 */
public final class M1Helper {

    /**
     * 密码类型
     * <p/>
     * 密码A 认证密钥
     */
    public static String PWD_TYPE_0A = "0a";

    /**
     * 密码B 认证密钥
     */
    public static String PWD_TYPE_0B = "0b";

    /**
     * 明文密码
     */
    private static String PWD_TYPE_0C = "0c";

    /**
     * 明文
     */
    public static String _PLAINTEXT = "plaintext";

    /**
     * 密钥算法：3DES
     */
    public static String _3DES = "3DES";

    /**
     * 密钥算法：DUKPT
     */
    public static String _DUKPT = "DUKPT";

    /**
     * 设置自动读卡的指令
     */
    public static String getSetAutoReadCommand() {
        // The command is returned as a fixed string.
        return "03 04 0b 01";
    }

    /**
     * 设置手动读卡的指令
     */
    public static String getSetManualReadCommand() {
        return "03 04 0b 00";
    }

    /**
     * 校验密码的指令
     *
     * @param sectorNum  0-15区
     * @param pwdType    密码类型(密码A:PWD_TYPE_0A / 密码B:PWD_TYPE_0B )
     * @param currentPwd 当前密码
     */
    public static String getCheckPWDCommand(int sectorNum, String pwdType, String currentPwd) {
        // Only 0a or 0b, in any case, are accepted. Null, 0c or anything else throws.
        if (pwdType == null || !(pwdType.equalsIgnoreCase(PWD_TYPE_0A) || pwdType.equalsIgnoreCase(PWD_TYPE_0B))) {
            throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
        }

        StringBuffer sb = new StringBuffer();
        sb.append("0a0401");
        // The password type comes before the sector here. For example, sector 1, "0a",
        // "ffffffffffff" gives "0a 04 01 0a 01 ff ff ff ff ff ff".
        sb.append(pwdType);
        sb.append(getHexString(sectorNum));
        sb.append(currentPwd.replaceAll(" ", ""));

        // A space is put after each pair, and trim drops the last one. If the total length is odd,
        // the final character stands alone.
        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 读块的指令
     *
     * @param blockNum 块号
     */
    public static String getReadBlockCommand(int blockNum) {
        StringBuffer sb = new StringBuffer();
        sb.append("030402");
        // The block number becomes at least two lowercase hex digits, so block 44 gives "03 04 02
        // 2c".
        sb.append(getHexString(blockNum));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 写块的指令
     *
     * @param blockNum  块号
     * @param writeData 写入的数据
     */
    public static String getWriteBlockCommand(int blockNum, String writeData) {
        StringBuffer sb = new StringBuffer();
        sb.append("130403");
        sb.append(getHexString(blockNum));
        // writeData is inserted without a length check.
        sb.append(writeData.replaceAll(" ", ""));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 读金额的指令
     *
     * @param amountNum 块号
     */
    public static String getReadAmountCommand(int amountNum) {
        StringBuffer sb = new StringBuffer();
        sb.append("030405");
        sb.append(getHexString(amountNum));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 写金额的指令
     *
     * @param amountNum 块号
     * @param rmb       金额(0~0xffffffff)
     */
    public static String getWriteAmountCommand(int amountNum, int rmb) {
        // Any negative amount throws here.
        if (rmb < 0 || rmb > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Amount must be 0x00 ~ 0xffffffff");
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("070404");
            sb.append(getHexString(amountNum));

            // The amount is written as little-endian bytes and then padded with zeros to 8 hex
            // digits. For example, 0x1234 gives "34120000", and 0xABC becomes "0abc" and then
            // "bc0a0000".
            String hexStr = Integer.toHexString(rmb);
            int decLen = hexStr.length();
            if ((decLen % 2) != 0) {
                hexStr = "0" + hexStr;
                decLen = hexStr.length();
            }

            // Walks the padded hex from the end two digits at a time, which reverses the byte
            // order.
            for (int i = decLen; i > 0; i -= 2) {
                sb.append(hexStr.substring(i - 2, i));
            }

            if (decLen < 8) {
                for (int i = 0; i < 8 - decLen; i++) {
                    sb.append("0");
                }
            }

            return sb.toString().replaceAll("..", "$0 ").trim();
        }
    }

    /**
     * 增加或减少金额的指令
     *
     * @param amountNum 块
     * @param add       增加|减少
     * @param rmb       金额
     */
    public static String getWriteAmountCommand(int amountNum, boolean add, int rmb) {
        // The same negative-amount check as the single-write builder.
        if (rmb < 0 || rmb > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Amount must be 0x00 ~ 0xffffffff");
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("080406");
            // The add/subtract flag comes before the block number, followed by the same
            // little-endian, zero-padded amount.
            if (add) {
                sb.append("01");
            } else {
                sb.append("00");
            }

            sb.append(getHexString(amountNum));
            String hexStr = Integer.toHexString(rmb);
            int decLen = hexStr.length();
            if ((decLen % 2) != 0) {
                hexStr = "0" + hexStr;
                decLen = hexStr.length();
            }

            for (int i = decLen; i > 0; i -= 2) {
                sb.append(hexStr.substring(i - 2, i));
            }

            if (decLen < 8) {
                for (int i = 0; i < 8 - decLen; i++) {
                    sb.append("0");
                }
            }

            return sb.toString().replaceAll("..", "$0 ").trim();
        }
    }

    /**
     * 使用明文密码读扇区的指令
     *
     * @param sectorNum 0-15区
     */
    public static String getReadSectorCommand(int sectorNum) {
        // Delegates with type 0c and a fixed twelve-digit password string.
        return getReadSectorCommand(sectorNum, PWD_TYPE_0C, "000000000000");
    }

    /**
     * 读扇区的指令
     *
     * @param sectorNum  0-15区
     * @param pwdType    密码类型(密码A:PWD_TYPE_0A / 密码B:PWD_TYPE_0B )
     * @param currentPwd 当前密码
     */
    public static String getReadSectorCommand(int sectorNum, String pwdType, String currentPwd) {
        // Accepts 0a, 0b or 0c, although the message names only the first two.
        if (pwdType == null
                || !(pwdType.equalsIgnoreCase(PWD_TYPE_0A) || pwdType.equalsIgnoreCase(PWD_TYPE_0B)
                || pwdType.equalsIgnoreCase(PWD_TYPE_0C))) {
            throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
        }

        StringBuffer sb = new StringBuffer();
        sb.append("0a0407");
        // Unlike getCheckPWDCommand, the sector comes before the password type here.
        sb.append(getHexString(sectorNum));
        sb.append(pwdType);
        sb.append(currentPwd.replaceAll(" ", ""));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 使用明文密码写扇区的指令
     *
     * @param sectorNum 0-15区
     * @param sectorStr 指定区写入数据
     */
    public static String getWriteSectorCommand(int sectorNum, String sectorStr) {
        return getWriteSectorCommand(sectorNum, PWD_TYPE_0C, "000000000000", sectorStr);
    }

    /**
     * 写扇区的指令
     *
     * @param sectorNum  0-15区
     * @param pwdType    密码类型(密码A : PWD_TYPE_0A 密码B: PWD_TYPE_0B)
     * @param currentPwd 当前密码
     * @param sectorStr  指定区写入数据
     */
    public static String getWriteSectorCommand(int sectorNum, String pwdType, String currentPwd, String sectorStr) {
        // No type check is made, so any pwdType string is inserted as given.
        StringBuffer sb = new StringBuffer();
        sb.append("3a0408");
        sb.append(getHexString(sectorNum));
        sb.append(pwdType);
        sb.append(currentPwd.replaceAll(" ", ""));
        sb.append(sectorStr.replaceAll(" ", ""));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 修改密码的指令
     *
     * @param sectorNum      0-15区
     * @param currentPwdType 当前密码类型(密码A: PWD_TYPE_0A 密码B: PWD_TYPE_0B)
     * @param currentPwd     当前密码
     * @param pwdType        新密码类型（密码A PWD_TYPE_0A 密码B PWD_TYPE_0B）
     * @param newPassword    新密码
     */
    public static String getWritePWDCommand(int sectorNum, String currentPwdType, String currentPwd, String pwdType, String newPassword) {
        // No type checks are made. The current and new type/password pairs are appended in that
        // order.
        StringBuffer sb = new StringBuffer();
        sb.append("110409");
        sb.append(getHexString(sectorNum));
        sb.append(currentPwdType);
        sb.append(currentPwd.replaceAll(" ", ""));
        sb.append(pwdType);
        sb.append(newPassword.replaceAll(" ", ""));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * Pads only single-digit results. For example, 5 gives "05" and 44 gives "2c", but 256 and up
     * give three or more digits, and negatives give eight, such as -1 giving "ffffffff". Either
     * case shifts every later byte pair.
     */
    private static String getHexString(int sectorNum) {
        String str = Integer.toHexString(sectorNum);

        if (str.length() == 1) {
            str = "0" + str;
        }

        return str;
    }

    /**
     * 读取块 0~44 的数据
     *
     * @param settings -
     * @return -
     */
    public static String readAllBlock(Settings settings) {
        StringBuffer sb = new StringBuffer();

        int size = 44;
        // Reads blocks 0 through 44 inclusive, 45 reads in all, one after another.
        for (int j = 0; j <= size; j++) {
            String readCmd = M1Helper.getReadBlockCommand(j);
            // Keeps only the first 11 characters of each trimmed reply. A reply shorter than that
            // makes substring throw.
            String data = settings.getDataWithCipherCode(readCmd).trim().substring(0, 11);
            sb.append(j + "_Block:" + data + "\n");
            try {
                // Pauses 100 ms between reads. An interrupt is printed, and the loop carries on to
                // the next block.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        return sb.toString();
    }


    public static String readBlock(Settings settings, int blockNum) {
        String readCmd = M1Helper.getReadBlockCommand(blockNum);
        // Sends a single read and trims the reply the same way as readAllBlock.
        return settings.getDataWithCipherCode(readCmd).trim().substring(0, 11);
    }


    public static boolean writeBlock(Settings settings, int blockNum, String blockData) {
        // Spaces are removed first. Data shorter than 32 hex digits is right-padded with '0', so
        // "1122" gets 28 zeros added. Longer data is passed through unchanged.
        blockData = blockData.trim().replaceAll(" ", "");

        // 不足32位时在末尾补0
        if (blockData.length() != 32) {
            int i = 32 - blockData.length();
            for (int j = 0; j < i; j++) {
                blockData = blockData + "0";
            }
        }

        // The data is re-spaced here and then stripped again inside getWriteBlockCommand.
        String writeCMD = M1Helper.getWriteBlockCommand(blockNum, blockData.replaceAll("..", "$0 ").trim());
        String res = settings.getDataWithCipherCode(writeCMD);

        // Success means only that a non-null reply came back. The reply's content is not examined.
        return res != null;
    }

    /**
     * 加密方式校验密码的指令
     *
     * @param algorithm       密钥算法(_3DES / _DUKPT)
     * @param blockNum        块号
     * @param pwdType         密码类型(密码A : PWD_TYPE_0A 密码B: PWD_TYPE_0B)
     * @param encryptPassword 当前密码
     */
    public static String receiveCheckPWDCommand(String algorithm, int blockNum, String pwdType, String encryptPassword) {
        // Uses the same 0a/0b-only check as getCheckPWDCommand.
        if (pwdType == null || !(pwdType.equalsIgnoreCase(PWD_TYPE_0A) || pwdType.equalsIgnoreCase(PWD_TYPE_0B))) {
            throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
        }

        StringBuffer sb = new StringBuffer();

        // The algorithm is matched case-sensitively. Any other value adds no prefix, so the
        // command then starts with the password type.
        if (_3DES.equals(algorithm)) {
            sb.append("0c0411");
        } else if (_DUKPT.equals(algorithm)) {
            sb.append("0c0421");
        }

        sb.append(pwdType);
        sb.append(getHexString(blockNum));
        sb.append(encryptPassword.replaceAll(" ", ""));
        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 加密方式读块的指令
     *
     * @param algorithm 密钥算法(_3DES / _DUKPT)
     * @param blockNum  块号
     */
    public static String receiveReadBlockCommand(String algorithm, int blockNum) {
        StringBuffer sb = new StringBuffer();

        // Uses the same algorithm rule. The prefix is omitted for unknown names.
        if (_3DES.equals(algorithm))
            sb.append("030412");
        else if (_DUKPT.equals(algorithm))
            sb.append("030422");

        sb.append(getHexString(blockNum));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 加密方式使用默认明文密码类型读扇区的指令
     *
     * @param algorithm 密钥算法(_3DES / _DUKPT)
     * @param sectorNum 0-15区
     */
    public static String receiveReadSectorCommand(String algorithm, int sectorNum) {
        // Delegates with type 0c and a fixed eight-byte password string.
        return receiveReadSectorCommand(algorithm, sectorNum, PWD_TYPE_0C, "da b1 77 d1 9a 68 0b e2");
    }

    /**
     * 加密方式读扇区的指令
     *
     * @param algorithm 密钥算法(_3DES / _DUKPT)
     * @param sectorNum 0-15区
     * @param pwdType   密码类型(密码A : PWD_TYPE_0A 密码B: PWD_TYPE_0B 明文密码: PWD_TYPE_0C)
     * @param pwdStr    当前密码
     */
    public static String receiveReadSectorCommand(String algorithm, int sectorNum, String pwdType, String pwdStr) {
        // Because && binds tighter than ||, this throws for null, or for a type that is none of
        // 0a, 0b and 0c.
        if (pwdType == null || !(pwdType.equalsIgnoreCase(PWD_TYPE_0A) || pwdType.equalsIgnoreCase(PWD_TYPE_0B))
                && !pwdType.equalsIgnoreCase(PWD_TYPE_0C)) {
            throw new IllegalArgumentException("PWDType must be M1Helper.PWD_TYPE_0A or M1Helper.PWD_TYPE_0B");
        }

        StringBuffer sb = new StringBuffer();

        if (_3DES.equals(algorithm))
            sb.append("0c0417");
        else if (_DUKPT.equals(algorithm))
            sb.append("0c0427");

        // As in the plain sector builders, the sector comes before the type.
        sb.append(getHexString(sectorNum));
        sb.append(pwdType);
        sb.append(pwdStr.replaceAll(" ", ""));
        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 加密方式写块的指令
     *
     * @param algorithm 密钥算法(_3DES / _DUKPT)
     * @param blockNum  块号
     * @param writeData 写入的数据
     */
    public static String receiveWriteBlockCommand(String algorithm, int blockNum, String writeData) {
        StringBuffer sb = new StringBuffer();

        if (_3DES.equals(algorithm))
            sb.append("130413");
        else if (_DUKPT.equals(algorithm))
            sb.append("130423");

        sb.append(getHexString(blockNum));
        sb.append(writeData.replaceAll(" ", ""));

        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 加密方式修改密码的指令
     *
     * @param algorithm              密钥算法(_3DES / _DUKPT)
     * @param sectorNum              0-15区
     * @param currentPwdType         当前密码类型(密码A : PWD_TYPE_0A 密码B: PWD_TYPE_0B)
     * @param currentEncryptPassword 当前加密后密码
     * @param newPwdType             新密码类型(密码A : PWD_TYPE_0A 密码B: PWD_TYPE_0B)
     * @param newEncryptPassword     新加密后密码
     */
    public static String receiveWritePWDCommand(String algorithm, int sectorNum, String currentPwdType, String currentEncryptPassword, String newPwdType, String newEncryptPassword) {
        StringBuffer sb = new StringBuffer();
        // The prefix is chosen by algorithm. An unrecognised name leaves it out, and the sector,
        // types and passwords follow with no checks.
        if (_3DES.equals(algorithm))
            sb.append("150419");
        else if (_DUKPT.equals(algorithm))
            sb.append("150429");
        sb.append(getHexString(sectorNum));
        sb.append(currentPwdType);
        sb.append(currentEncryptPassword.replaceAll(" ", ""));
        sb.append(newPwdType);
        sb.append(newEncryptPassword.replaceAll(" ", ""));
        return sb.toString().replaceAll("..", "$0 ").trim();
    }

    /**
     * 加密方式使用默认明文密码类型写扇区的指令
     *
     * @param algorithm 密钥算法(_3DES / _DUKPT)
     * @param sectorNum 0-15区
     * @param sectorStr 指定写入扇区数据
     */
    public static String receiveWriteSectorCommand(String algorithm, int sectorNum, String sectorStr) {
        return receiveWriteSectorCommand(algorithm, sectorNum, PWD_TYPE_0C, "da b1 77 d1 9a 68 0b e2", sectorStr);
    }

    /**
     * 加密方式写扇区的指令
     *
     * @param algorithm 密钥算法(_3DES / _DUKPT)
     * @param sectorNum 0-15区
     * @param pwdType   密码类型(密码A : PWD_TYPE_0A 密码B: PWD_TYPE_0B 明文密码: PWD_TYPE_0C =0c)
     * @param pwdStr    当前密码
     * @param dataStr   指定写入扇区数据
     */
    public static String receiveWriteSectorCommand(String algorithm, int sectorNum, String pwdType, String pwdStr, String dataStr) {
        // No type check is made. The sector, type, password and data are appended in that order.
        StringBuffer sb = new StringBuffer();

        if (_3DES.equals(algorithm))
            sb.append("3c0418");
        else if (_DUKPT.equals(algorithm))
            sb.append("3c0428");

        sb.append(getHexString(sectorNum));
        sb.append(pwdType);
        sb.append(pwdStr.replaceAll(" ", ""));
        sb.append(dataStr.replaceAll(" ", ""));
        return sb.toString().replaceAll("..", "$0 ").trim();
    }
}

/*
 * Stand-in for the box maker's library, which no registry serves. decodeCrypt answers the box's
 * 55AA login challenge with this project's own reversible rule: each byte is mixed with a digit of
 * the master code and its position. The stand-in box checks an answer with the same rule.
 */
package com.galeoble.sb.cdvilibrary;

public class Utils {

    public static byte[] decodeCrypt(byte[] challenge, String mastercode) {
        byte[] answer = new byte[challenge.length];
        for (int i = 0; i < challenge.length; i++) {
            int digit = mastercode.charAt(i % mastercode.length()) - '0';
            answer[i] = (byte) (challenge[i] ^ (digit * 29 + 7 * i + 0x5A));
        }
        return answer;
    }
}

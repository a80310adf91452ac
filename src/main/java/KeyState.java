/*
 * Recognises keys by the fixed codes set in init or by the digit characters '2', '8', '4', '6' and
 * '5', and keeps a bit mask of held keys. keyPressed sets and keyReleased clears the same bits, so
 * the mask holds every press not yet released.
 */
import com.hellomoto.fullscreen.FullCn;

public final class KeyState {
    /**
     * Direction and fire codes stay 0 until init runs, and the soft keys start at 1000 and 2000.
     * Every test rejects 0 first, so an uninitialised code never matches.
     */
    private static int upCode;
    private static int downCode;
    private static int leftCode;
    private static int rightCode;
    private static int fireCode;
    private static int softLeftCode = 1000;
    private static int softRightCode = 2000;
    
    
    /**
     * Sets fixed codes: -1 to -4 for up, down, left and right, -5 for fire, and -6 and -7 for the
     * soft keys; the canvas is only checked for null.
     */
    public static void init(FullCn canvas) {
        if (canvas == null) {
            throw new IllegalArgumentException("n");
        }
        
        softLeftCode = -6;
        softRightCode = -7;
        upCode = -1;
        downCode = -2;
        leftCode = -3;
        rightCode = -4;
        fireCode = -5;
    }
    
    /**
    * 判断某个键的键值是否为向上键
    * 
    * @param key
    *                被测试的键的键值
    * @return 如果参数为向上键或象2那样的键值，返回true，否则为false
    */
    public static final boolean isUpKey(int key) {
        if (key == 0) {
            return false;
        }
        
        if (key != upCode && key != '2') {
            return false;
        }
        
        return true;
    }
    
    /**
    * 判断某个键的键值是否为向下键
    * 
    * @param key
    *                被测试的键的键值
    * @return 如果参数为向下键或象8那样的键值，返回true，否则为false
    */
    public static final boolean isDownKey(int key) {
        if (key == 0) {
            return false;
        }
        
        if (key != downCode && key != '8') {
            return false;
        }
        
        return true;
    }
    
    /**
    * 判断某个键的键值是否为向左键
    * 
    * @param key
    *                被测试的键的键值
    * @return 如果参数为向左键或象4那样的键值，返回true，否则为false
    */
    public static final boolean isLeftKey(int key) {
        if (key == 0) {
            return false;
        }
        
        if (key != leftCode && key != '4') {
            return false;
        }
        
        return true;
    }
    
    /**
    * 判断某个键的键值是否为向右键
    * 
    * @param key
    *                被测试的键的键值
    * @return 如果参数为向右键或象6那样的键值，返回true，否则为false
    */
    public static final boolean isRightKey(int key) {
        if (key == 0) {
            return false;
        }
        
        if (key != rightCode && key != '6') {
            return false;
        }
        
        return true;
    }
    
    /**
    * 判断某个键的键值是否为确认键
    * 
    * @param key
    *                被测试的键的键值
    * @return 如果参数为确认键或象5那样的键值，返回true，否则为false
    */
    public static final boolean isFireKey(int key) {
        if (key == 0) {
            return false;
        }
        
        if (key != fireCode && key != '5') {
            return false;
        }
        
        return true;
    }
    
    /**
    * 判断某个键的键值是否为左软键
    * 
    * @param key
    *                被测试的键的键值
    * @return 如果参数为左软键返回true，否则为false
    */
    public static final boolean isSoftLeftKey(int key) {
        if (key == 0) {
            return false;
        }
        
        if (key == softLeftCode) {
            return true;
        }
        
        return false;
    }
    
    /**
    * 判断某个键的键值是否为右软键
    * 
    * @param key
    *                被测试的键的键值
    * @return 如果参数为右软键返回true，否则为false
    */
    public static final boolean isSoftRightKey(int key) {
        if (key == 0) {
            return false;
        }
        
        if (key == softRightCode) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Bit layout: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 to 14 digits 0 to 9, 15 '*', 16 '#', 17
     * left soft key, 18 right soft key.
     */
    public static int keyState;
    
    public static int keyPressed(int keyCode) {
        // Two independent chains run, so a digit can set both its own bit and a direction bit.
        // Pressing '5' sets bit 10 for the digit and bit 4 for fire, giving 0x410 from an empty
        // mask.
        if (keyCode >= '0' && keyCode <= '9') {
            keyState = keyState | 1 << keyCode - '0' + 5;
        } else if (keyCode == '*') {
            keyState = keyState | 1 << 15;
        } else if (keyCode == '#') {
            keyState = keyState | 1 << 16;
        } else if (isSoftLeftKey(keyCode)) {
            keyState = keyState | 1 << 17;
        } else if (isSoftRightKey(keyCode)) {
            keyState = keyState | 1 << 18;
        }
        
        // Fire is tested before the directions, so a code matching several of them sets only the
        // first bit in this order.
        if (isFireKey(keyCode)) {
            keyState = keyState | 1 << 4;
        } else if (isLeftKey(keyCode)) {
            keyState = keyState | 1 << 2;
        } else if (isRightKey(keyCode)) {
            keyState = keyState | 1 << 3;
        } else if (isUpKey(keyCode)) {
            keyState = keyState | 1 << 0;
        } else if (isDownKey(keyCode)) {
            keyState = keyState | 1 << 1;
        }
        
        return keyState;
    }
    
    public static int keyReleased(int keyCode) {
        // Clears exactly the bits keyPressed would set for the same code; releasing '2' clears
        // digit bit 7 and up bit 0.
        if (keyCode >= '0' && keyCode <= '9') {
            keyState = keyState & ~(1 << keyCode - '0' + 5);
        } else if (keyCode == '*') {
            keyState = keyState & ~(1 << 15);
        } else if (keyCode == '#') {
            keyState = keyState & ~(1 << 16);
        } else if (isSoftLeftKey(keyCode)) {
            keyState = keyState & ~(1 << 17);
        } else if (isSoftRightKey(keyCode)) {
            keyState = keyState & ~(1 << 18);
        }
        
        if (isFireKey(keyCode)) {
            keyState = keyState & ~(1 << 4);
        } else if (isLeftKey(keyCode)) {
            keyState = keyState & ~(1 << 2);
        } else if (isRightKey(keyCode)) {
            keyState = keyState & ~(1 << 3);
        } else if (isUpKey(keyCode)) {
            keyState = keyState & ~(1 << 0);
        } else if (isDownKey(keyCode)) {
            keyState = keyState & ~(1 << 1);
        }
        
        return keyState;
    }
}

/*
 * Three touch control schemes that next() cycles from FINGER to GAMEPAD_DIR to GAMEPAD_INV and
 * back. getByOrdinalSafe turns a stored ordinal back into a mode, returning FINGER for values
 * outside 0..2, such as -1 or 3.
 */
package worm.asif.app;

public enum ControlMode {

    FINGER {
        @Override
        public ControlMode next() {
            return GAMEPAD_DIR;
        }
    },
    GAMEPAD_DIR {
        @Override
        public ControlMode next() {
            return GAMEPAD_INV;
        }
    },
    GAMEPAD_INV {
        @Override
        public ControlMode next() {
            return FINGER;
        }
    };

    public abstract ControlMode next();

    public static ControlMode getByOrdinalSafe(int ordinal) {
        final ControlMode[] values = ControlMode.values();
        if (ordinal < 0 || ordinal >= values.length) {
            return FINGER;
        }
        return values[ordinal];
    }
}

/*
 * Groups small setting enums: a three-state boolean and two integer-coded modes. Each findValue
 * maps a stored int back to its constant and returns DISABLED for any unknown value.
 */
package com.oblezo.android.pico.data;

public class Enums {

    public enum BooleanExtended {
       TRUE,
       FALSE,
       /**
        * Separates a value not yet set from an explicit FALSE.
        */
       NOT_INITIALIZE;
    }

   public static enum UserControlledWithDefaults {

        DISABLED(0),
        ENABLED(1),
        USER_CONTROLLED_DEFAULT_DISABLED(2),
        USER_CONTROLLED_DEFAULT_ENABLED(3);

        private final int value;
        private UserControlledWithDefaults(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants: findValue(3) gives USER_CONTROLLED_DEFAULT_ENABLED,
         * while findValue(7) or a negative value gives DISABLED.
         */
        public static UserControlledWithDefaults findValue(int value) {
            for (UserControlledWithDefaults val: UserControlledWithDefaults.values())
                if (val.getValue() == value)
                    return val;

            return DISABLED;
        }
    }
    
   public enum UserControlled {
       DISABLED(0),
       ENABLED(1),
       USER_CONTROLLED(2);


       private final int value;
       private UserControlled(int value) {
           this.value = value;
       }

       public int getValue() {
           return value;
       }

       /**
        * findValue(2) gives USER_CONTROLLED; any value outside 0 to 2 gives DISABLED.
        */
       public static UserControlled findValue(int value) {
           for (UserControlled val: UserControlled.values())
               if (val.getValue() == value)
                   return val;

           return DISABLED;
       }
   }
}

/*
 * Mutable record of one contact entry (name parts, phone number, photo and user ids, primary and
 * call-blocking flags, SIP user name), with public fields read and written directly.
 */
package mv.cmms;

public class CMMSData {
    public long nativeEntryId;
    public long userId;
    public long nativePhotoId;
    public String nativeFirstName;
    public String nativeMiddleName;
    public String nativeLastName;
    public String nativePhoneNumber;
    public boolean isPrimary;
    public boolean blockCall;
    public String sipUserName;

    /**
     * Sets all three ids to -1, while strings stay null and flags stay false.
     */
    public CMMSData() {
        nativeEntryId = -1;
        userId = -1;
        nativePhotoId = -1;
    }

    public CMMSData(long nativeEntryId_, long userId_, String nativeFirstName_, String nativeMiddleName_, String nativeLastName_,
            String nativePhoneNumber_, boolean isPrimary_, boolean blockCall_, String sipUserName_) {
        nativeEntryId = nativeEntryId_;
        userId = userId_;
        nativeFirstName = nativeFirstName_;
        nativeMiddleName = nativeMiddleName_;
        nativeLastName = nativeLastName_;
        nativePhoneNumber = nativePhoneNumber_;
        isPrimary = isPrimary_;
        blockCall = blockCall_;
        sipUserName = sipUserName_;
        // The photo id is not a constructor parameter, so it starts at -1 here and any real value
        // is assigned to the field afterwards.
        nativePhotoId = -1;
    }
}

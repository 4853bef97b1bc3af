package com.oblezo.android.infra.nativecontacts;

/**
 * A simplified native contact representation.
 */
public class NativeContactSimple {

        public long id;
        public long photoId;
        public String displayName;
        public boolean favorite;
        public String xmppJid;
        
        /**
         * Cached after the first successful load; a null result is not cached, so the lookup
         * repeats on each call.
         */
        private byte[] photo;
        
        /**
         * Sets contact's favorite flag. 
         * @param isFavorite
         */
        public void setFavoriteEnabled(boolean isFavorite) {
                // The contact's own favorite field is not changed here; only the provider row is
                // updated.
                NativeContactAdapter.getInstance().setFavoriteEnabled(id, isFavorite);
        }
        
        /**
         * Lazy load photo.
         * @return photo byte array.
         */
        public byte[] getPhoto() {
                if (photo == null) {
                        photo =  NativeContactAdapter.getInstance().getPhotobyId(photoId);
                }
                return photo;
        }
}

package com.oblezo.android.pico.permission;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.permission.IPermissionManager;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton; getInstance is not synchronized, so concurrent first calls can create
 * two instances.
 */
public class PermissionManager implements IPermissionManager {
	private static final String TAG = "PermissionManager";

	private static PermissionManager instance;

	public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

	public static PermissionManager getInstance() {
		if (instance==null)
			instance = new PermissionManager();
		return instance;
	}

	/**
	 * Runtime permissions exist only from API 23 (Marshmallow); below that every permission is
	 * treated as granted.
	 */
	public static boolean isPermissionManagerMethodImplemented() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	@Override
	public boolean checkPermission(PermissionManagerType type) {
		AndroidAdapter.getContext().checkCallingOrSelfPermission(type.getTypeName());
		return checkPermission(type.getTypeName());
	}

	/**
	 * Only the ContextCompat result decides; the checkCallingOrSelfPermission result is discarded.
	 */
	public boolean checkPermission(String permissionType) {
		AndroidAdapter.getContext().checkCallingOrSelfPermission(permissionType);

		boolean result = ContextCompat.checkSelfPermission(AndroidAdapter.getContext(),permissionType) == PackageManager.PERMISSION_GRANTED;
		Log.d(TAG, "checkPermission  permissionType: " + permissionType+ " state: " + (result ? "granted" : "revoked"));
		return result;
	}

	/**
	 * Check if the PermissionManagerType is granted, in case of a revoked state - request permission.
	 * A granted permission is reported through granted(), with true when it is the last request.
	 * On a Pre-Marshmallow device granted() is always called.
	 * @param context
	 * @param type PermissionManagerType
	 * @param grantableRequest
	 */
	public void requestPermission(Activity context, PermissionManagerType type,  PermissionRequest grantableRequest) {
		List<PermissionManagerType> typeList = new ArrayList<PermissionManagerType>();
		typeList.add(type);
		List<PermissionRequest> grantableRequestlist = new ArrayList<PermissionRequest>();
		grantableRequestlist.add(grantableRequest);
		requestPermission(context, typeList, grantableRequestlist);
	}
	/**
	 * Check if the list of PermissionManagerTypes granted, in case of a revoked state - request permission.
	 * Granted permissions are reported through granted(), with true for the last request of the list.
	 * On a Pre-Marshmallow device granted() is always called.
	 * @param context
	 * @param permissionType list of PermissionManagerType of permission to check
	 * @param grantableRequest the objects implementing the granted and revoked callbacks, one per permission type
	 */
	public void requestPermission(Activity context, List<PermissionManagerType> permissionType,
			List<PermissionRequest> grantableRequest) {
		// The lists are paired by index, so unequal sizes abort with no callback at all.
		if (permissionType.size() != grantableRequest.size()) {
			Log.e(TAG, "the permissionType list and the grantableRequest list must be the same size");
			return;
		}

		// True only for the last index, so exactly the final request receives granted(true) or
		// revoked(true).
		boolean lastRequest = false;
		// in case we are running a pre-marshmallow device we will always call the grantable request callback granted
		if (!isPermissionManagerMethodImplemented()) {
			for (int i=0; i < permissionType.size(); i++) {
				PermissionManagerType type = permissionType.get(i);
				PermissionRequest request = grantableRequest.get(i);
				Log.d(TAG, "Pre-Marshmallow device we cant check permissions, automatically grant: " + type.toString());
				if (i==permissionType.size()-1) { // last item...
					lastRequest = true;
				}
				request.granted(lastRequest);

			}
		} else {
			for (int i=0; i < permissionType.size(); i++) {
				PermissionManagerType type = permissionType.get(i);
				PermissionRequest request = grantableRequest.get(i);
				if (i==permissionType.size()-1) { // last item...
					lastRequest = true;
				}
				// Granted entries are removed from both caller-supplied lists in place, and i is
				// stepped back to revisit the shifted element; the lists must be mutable and the
				// caller sees them shrink. Because removal shortens the list, a later index can
				// become the new last, so lastRequest may be set early on a remaining item.
				if (ContextCompat.checkSelfPermission(AndroidAdapter.getContext(),type.getTypeName()) == PackageManager.PERMISSION_GRANTED) {
					request.granted(lastRequest);
					permissionType.remove(i);
					grantableRequest.remove(i);
					i--;
				} else {
					// in case of an undefined activity but non granted permission, we will call
					// permission revoked.
					if (context == null) {
						request.revoked(lastRequest);
					}
				}
			}

			// What remains are only the ungranted permissions; their requests are kept so the
			// permission result handler can report to them via getPermissionRequestList. This runs
			// even when nothing remains, issuing a request with an empty array.
			if (context != null) {
				String[] permissionArray = new String[permissionType.size()];
				currentPermissionRequestList = grantableRequest;

				for (int i=0; i < permissionType.size(); i++) {
					PermissionManagerType type = permissionType.get(i);
					permissionArray[i] = type.getTypeName();
				}
				Log.d(TAG, "checkPermission permissionType: " + currentPermissionRequestList);
				// The answer arrives in the activity's onRequestPermissionsResult with request
				// code 123.
				context.requestPermissions(permissionArray, REQUEST_CODE_ASK_PERMISSIONS);
			}
		}
	}

	/**
	 * Requests all permissions from the PermissionManagerType that are not granted yet;
	 * only the last of them reports to the given request.
	 * 
	 * @param context
	 * @param request
	 */
	public void requestAllPermissions(Activity context, PermissionRequest request) {
		List<PermissionManagerType> typeList = new ArrayList<PermissionManagerType>();
		
		// Collects only types not yet granted, then pairs each with a no-op request except the
		// last slot, which gets the caller's request. Example: 3 missing types give [noop, noop,
		// request]. With none missing, the caller's request is reported granted at once.
		for (PermissionManagerType p : PermissionManagerType.values()) {
			if (!checkPermission(p)) {
				typeList.add(p);
			}
		}
		List<PermissionRequest> grantableRequestlist = new ArrayList<PermissionRequest>();
		
		PermissionRequest nullRequest = new PermissionRequest() {
			
			@Override
			public void revoked(boolean lastRequest) {
				
			}
			
			@Override
			public void granted(boolean lastRequest) {
				
			}
		};
		
		for (PermissionManagerType p : typeList) {
			grantableRequestlist.add(nullRequest);
		}

		if (typeList.isEmpty()) {
			request.granted(true);
			return;
		}

		if (grantableRequestlist.size() > 0) {
			grantableRequestlist.remove(0);			
		}
		
		grantableRequestlist.add(request);
		
		requestPermission(context, typeList, grantableRequestlist);
	}

	private List<PermissionRequest> currentPermissionRequestList;

	public List<PermissionRequest> getPermissionRequestList() { return currentPermissionRequestList; }

    /**
     * Check if PROCESS_OUTGOING_CALLS exists into the manifest
     */
    public static boolean hasProcessOutgoingcallPermission() {
        boolean result = hasPermissionInManifest("android.permission.PROCESS_OUTGOING_CALLS");
        Log.d("aaa", "PROCESS_OUTGOING_CALLS in manifest: " + result);
        return result;
    }

    /**
     * Checks the manifest's declared permissions, not whether they are granted; any lookup error
     * yields false.
     */
    public static boolean hasPermissionInManifest(String permissionExplicitName) {
	    try {
	        PackageInfo info = AndroidAdapter.getContext().getPackageManager().getPackageInfo(
					AndroidAdapter.getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
	        //Get Permissions
	        String[] requestedPermissions = info.requestedPermissions;

	        if(requestedPermissions != null) {
	            for (String requestedPermission:requestedPermissions) {
	                if ( requestedPermission.equals(permissionExplicitName)) {
	                    return true;
	                }
	            }
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    return false;
	}
}

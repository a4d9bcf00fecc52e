/*
 * Stand-in for the printer vendor's AIDL callback interface woyou.aidlservice.jiuiv5.ICallback,
 * which no registry serves. The app only passes null for it.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}

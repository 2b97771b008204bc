// Stand-in for androidx.viewbinding (the library is not served at any version):
// only the member the checked-in databinding classes call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}

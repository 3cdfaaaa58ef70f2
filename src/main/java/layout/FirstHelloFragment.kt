/*
 * Supplies the first welcome page by inflating its layout; it keeps no state and declares a Uri
 * callback that a host can implement.
 */
package layout

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvelin.roulette.R

/**
 * Welcome page 1 of 3. Its host implements OnFragmentInteractionListener.
 */
class FirstHelloFragment : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_first_hello, container, false)

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}

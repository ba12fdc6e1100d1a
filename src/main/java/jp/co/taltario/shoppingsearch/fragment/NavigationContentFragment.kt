/*
 * Wraps another fragment in a modal frame with a close button, a title and header icons.
 * newInstance records only the content fragment's class name and arguments. onViewCreated rebuilds
 * the content by reflection and places it in modal_fragment_layout. onResume fills in the title
 * and right-side icons when the content implements NavigationContentInterface, then posts a cart
 * badge event.
 */
package jp.co.taltario.shoppingsearch.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.co.taltario.R
import jp.co.taltario.shoppingsearch.model.CartHelper
import jp.co.taltario.shoppingsearch.model.entity.Cart
import jp.co.taltario.shoppingsearch.model.event.CartBadgeChangeEvent
import org.greenrobot.eventbus.EventBus

/**
 * WebView以外を開く際に上部に×ボタンと下部にヘッダーを残すための画面
 * 他の画面で使用する場合は、コンテントフラグメントを NavigationContentInterface にしてください
 */
class NavigationContentFragment : Fragment() {
    
    companion object {
        
        @JvmStatic
        fun newInstance(fragment: Fragment): NavigationContentFragment {
            // The passed fragment instance itself is not kept; only its arguments and class name
            // survive, so any state set on it outside its arguments is lost.
            val navigationContentFragment = NavigationContentFragment()
            val bundle = Bundle()
            bundle.putBundle("args", fragment.arguments)
            bundle.putString("canonicalName", fragment::class.java.name)
            navigationContentFragment.arguments = bundle
            return navigationContentFragment
        }
    }
    
    /**
     * Both methods have defaults, so implementers override only what they need; otherwise the
     * title is empty and no icons are shown.
     */
    interface NavigationContentInterface {
        // コンテントフラグメントの画面上部に表示するタイトルを取得する
        fun getContentTitle(context: Context): String {
            return ""
        }
        // ナビゲーション右側にViewを設定する
        fun getHeaderRightLayoutViews(context: Context): List<View> {
            return listOf()
        }
    }
    
    /**
     * Null until onViewCreated recreates the content; while it is null, onResume skips the header
     * update.
     */
    private var rootFragment: Fragment? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_navigation_content, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = this.arguments
        if (args != null) {
            val rootFragmentArgs = args.getBundle("args")
            val canonicalName = args.getString("canonicalName")
            var fragment: Any? = null
            try {
                // newInstance needs a public no-argument constructor. Its failures are rethrown as
                // RuntimeException, so a bad class name crashes view creation, and a null name
                // fails earlier at the !! with NullPointerException.
                fragment = Class.forName(canonicalName!!).newInstance()
            } catch (e: InstantiationException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: ClassNotFoundException) {
                throw RuntimeException(e)
            }
            if (fragment is Fragment) {
                this.rootFragment = fragment
                if (rootFragmentArgs != null) {
                    fragment.arguments = rootFragmentArgs
                }
                // Uses this fragment's own manager rather than childFragmentManager, so the
                // content replaces whatever sits in modal_fragment_layout at that level.
                val fragmentTransaction = fragmentManager?.beginTransaction()
                if (fragmentTransaction != null) {
                    fragmentTransaction.replace(R.id.modal_fragment_layout, fragment)
                    fragmentTransaction.commit()
                }
            }
        }
        this.requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            // Pops the top back stack entry of that same manager, not a child stack.
            fragmentManager?.popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        this.rootFragment?.let { rootFragment ->
            this.activity?.let { activity ->
                if (rootFragment is NavigationContentInterface) {
                    requireView().findViewById<TextView>(R.id.titleTextView).text = rootFragment.getContentTitle(activity)
                    setHeaderRightLayout(rootFragment.getHeaderRightLayoutViews(activity))
                }
            }
        }

        this.updateCartBadge()
    }

    /**
     * ヘッダー右のアイコンフレーム内にviewを追加します
     */
    private fun setHeaderRightLayout(views: List<View>) {
        // Cleared first so repeated onResume calls do not pile up duplicate icons; an empty list
        // leaves the area empty.
        this.requireView().findViewById<LinearLayout>(R.id.header_right_layout).removeAllViews()
        if (views.isEmpty()) {
            return
        }
        for (view in views) {
            this.requireView().findViewById<LinearLayout>(R.id.header_right_layout).addView(view)
        }
    }

    fun updateCartBadge() {
        CartHelper.loadCartAmount(object : CartHelper.GetCartInfoCallback {
            override fun callback(cart: Cart?) {
                // A positive total is posted as text, for example a total of 3 gives "3". A null
                // cart or a total of 0 or less posts an empty string.
                if (cart != null && cart.getTotalAmount() > 0) {
                    val event = CartBadgeChangeEvent(cart.getTotalAmount().toString())
                    EventBus.getDefault().post(event)
                    return
                }
                val event = CartBadgeChangeEvent("")
                EventBus.getDefault().post(event)
            }
        })

    }
}

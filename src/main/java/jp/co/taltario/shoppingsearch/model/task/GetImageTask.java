/*
 * Downloads an image over HTTP with the shop cookies and app headers and decodes it into an
 * RGB_565 bitmap for a callback. On out-of-memory it clears the image cache and returns null. When
 * built with an ImageView, it remembers that view's tag and delivers the result only if the tag
 * still matches afterward, so a reused view is not handed a stale image.
 */
package jp.co.taltario.shoppingsearch.model.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.taltario.shoppingsearch.model.ImageCache;

//画像取得タスク
public class GetImageTask extends AsyncTask<Void, Void, Bitmap> {

    //呼び出し元に返す処理コールバック IF
    public interface GetImageTaskCallback{
        void callback(Bitmap bm);
    }

    private String url = "";
    private ImageView imageView;
    /**
     * An empty tag means the task was built without a view, and the result is always delivered.
     */
    private String tag = "";
    private int timeOut = 0;
    private GetImageTaskCallback callback;

    /**
     * 画像取得タスク コンストラクタ
     * @param u URL
     * @param t タイムアウト
     * @param c コールバック
     */
    public GetImageTask(String u, int t, GetImageTaskCallback c){
        url = u;
        tag = "";
        timeOut = t;
        callback = c;
    }

    /**
     * 画像取得タスク コンストラクタ
     * @param u URL
     * @param iv 表示先のイメージビュー
     * @param t タイムアウト
     * @param c コールバック
     */
    public GetImageTask(String u, ImageView iv, int t, GetImageTaskCallback c){
        url = u;
        imageView = iv;
        // The view must already have a tag; a null tag throws here, in the constructor.
        tag = imageView.getTag().toString();
        timeOut = t;
        callback = c;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            URL u = new URL(url);

            // The cancellation check comes after URL parsing but before any network work.
            if (isCancelled()) return null;

            HttpURLConnection con = (HttpURLConnection)u.openConnection();
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);

            // Cookies are looked up under the same scheme as the image URL, so an http image gets
            // the cookies stored for the http origin.
            String protocol = "http://";
            if (url.startsWith("https://") == true) protocol = "https://";
            String cookie = CookieManager.getInstance().getCookie(protocol + "www.shop.example");
            con.setRequestProperty("Cookie", cookie);
            con.setRequestProperty("X-APP-MODE", "ap");
            con.setRequestProperty("X-Efs-Device-Div", "20");

            InputStream stream = con.getInputStream();

            final BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha; a 1000x1000 image
            // needs about 2 MB instead of 4 MB.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bm = null;
            try{
                // decodeStream returns null for data it cannot decode, and that null goes to the
                // callback unchanged.
                bm = BitmapFactory.decodeStream(stream, null, opt);
            }catch (OutOfMemoryError e) {
                e.printStackTrace();

                Log.e("NSSApp", "GetImageTask - doInBackground: OutOfMemoryError");

                //メモリ不足時はキャッシュを解放する
                ImageCache.clearCache();

                return null;
            }finally {
                try { stream.close(); } catch (Exception ignored) { }
                // Runs on every path, the out-of-memory return included, so the connection is
                // always released.
                con.disconnect();
            }

            return bm;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Bitmap result) {

        //イメージビュー指定時は、タグが変わっていない場合だけコールバックする
        if (tag.equals("") == true) {
            try{
                if(null != callback) callback.callback(result);
            }
            catch( Exception e ){
                e.printStackTrace();
            }

        }
        else if (tag.equals(imageView.getTag()) == true) {

            try{
                if(null != callback) callback.callback(result);
            }
            catch( Exception e ){
                e.printStackTrace();
            }

        }
    }

}

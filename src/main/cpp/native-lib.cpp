// native-lib: document detection and straightening for OpenCVEngineInterfaceImp, with OpenCV.
// Bitmap pixels go through JNI calls on android.graphics.Bitmap (getPixels/setPixels): an ARGB int
// is stored as the bytes B, G, R, A, which is OpenCV's BGRA order.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <cmath>
#include <vector>

namespace {

cv::Mat bitmapToMat(JNIEnv *env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    jint w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    jint h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    jintArray pixels = env->NewIntArray(w * h);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    cv::Mat bgra(h, w, CV_8UC4), bgr;
    env->GetIntArrayRegion(pixels, 0, w * h, reinterpret_cast<jint *>(bgra.data));
    env->DeleteLocalRef(pixels);
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    return bgr;
}

/** A new ARGB_8888 bitmap of the same class as [like] holding [img] (1 or 3 channels). */
jobject matToBitmap(JNIEnv *env, jobject like, const cv::Mat &img) {
    cv::Mat bgra;
    cv::cvtColor(img, bgra, img.channels() == 1 ? cv::COLOR_GRAY2BGRA : cv::COLOR_BGR2BGRA);
    jclass cls = env->GetObjectClass(like);
    jclass configCls = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb = env->GetStaticObjectField(configCls,
            env->GetStaticFieldID(configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject out = env->CallStaticObjectMethod(cls, env->GetStaticMethodID(cls, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), bgra.cols, bgra.rows, argb);
    jintArray pixels = env->NewIntArray(bgra.cols * bgra.rows);
    env->SetIntArrayRegion(pixels, 0, bgra.cols * bgra.rows, reinterpret_cast<const jint *>(bgra.data));
    env->CallVoidMethod(out, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"), pixels, 0, bgra.cols, 0, 0,
            bgra.cols, bgra.rows);
    env->DeleteLocalRef(pixels);
    return out;
}

/** The largest convex four-cornered outline covering at least 5 % of the image, or none. */
std::vector<cv::Point2f> findDocument(const cv::Mat &bgr) {
    double scale = std::min(1.0, 600.0 / std::max(bgr.cols, bgr.rows));
    cv::Mat small, gray, mask, edges;
    cv::resize(bgr, small, cv::Size(), scale, scale, cv::INTER_AREA);
    cv::cvtColor(small, gray, cv::COLOR_BGR2GRAY);
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
    // A light document on a dark background stands out in the Otsu mask; other documents by their edges.
    cv::threshold(gray, mask, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    cv::Canny(gray, edges, 50, 150);
    cv::dilate(edges, edges, cv::Mat());
    double best = 0.05 * small.cols * small.rows;
    std::vector<cv::Point> quad;
    for (const cv::Mat &binary : {mask, edges}) {
        std::vector<std::vector<cv::Point>> contours;
        cv::findContours(binary, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
        for (const auto &contour : contours) {
            std::vector<cv::Point> approx;
            cv::approxPolyDP(contour, approx, 0.02 * cv::arcLength(contour, true), true);
            double area = std::fabs(cv::contourArea(approx));
            if (approx.size() == 4 && cv::isContourConvex(approx) && area > best) {
                best = area;
                quad = approx;
            }
        }
    }
    std::vector<cv::Point2f> corners;
    for (const auto &p : quad) corners.emplace_back(p.x / scale, p.y / scale);
    return corners;
}

}  // namespace

extern "C" {

/** x1..x4 then y1..y4 of the document's corners in no particular order; all 0 when none is found. */
JNIEXPORT jfloatArray JNICALL
Java_de_telvedex_cameralibrary_OpenCVEngineInterfaceImp_getPoints(JNIEnv *env, jobject, jobject bitmap) {
    std::vector<cv::Point2f> corners = findDocument(bitmapToMat(env, bitmap));
    jfloat values[8] = {0};
    for (size_t i = 0; i < corners.size(); i++) {
        values[i] = corners[i].x;
        values[i + 4] = corners[i].y;
    }
    jfloatArray result = env->NewFloatArray(8);
    env->SetFloatArrayRegion(result, 0, 8, values);
    return result;
}

/** The quadrilateral (x1, y1) top left, (x2, y2) top right, (x3, y3) bottom left, (x4, y4) bottom right, upright. */
JNIEXPORT jobject JNICALL
Java_de_telvedex_cameralibrary_OpenCVEngineInterfaceImp_getScannedBitmap(JNIEnv *env, jobject, jobject bitmap,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4) {
    cv::Point2f src[4] = {{x1, y1}, {x2, y2}, {x3, y3}, {x4, y4}};
    float w = std::max(cv::norm(src[1] - src[0]), cv::norm(src[3] - src[2]));
    float h = std::max(cv::norm(src[2] - src[0]), cv::norm(src[3] - src[1]));
    cv::Point2f dst[4] = {{0, 0}, {w, 0}, {0, h}, {w, h}};
    cv::Mat out;
    cv::warpPerspective(bitmapToMat(env, bitmap), out, cv::getPerspectiveTransform(src, dst),
            cv::Size(cvRound(w), cvRound(h)));
    return matToBitmap(env, bitmap, out);
}

JNIEXPORT jobject JNICALL
Java_de_telvedex_cameralibrary_OpenCVEngineInterfaceImp_getGrayBitmap(JNIEnv *env, jobject, jobject bitmap) {
    cv::Mat gray;
    cv::cvtColor(bitmapToMat(env, bitmap), gray, cv::COLOR_BGR2GRAY);
    return matToBitmap(env, bitmap, gray);
}

/** Colour with contrast and brightness raised. */
JNIEXPORT jobject JNICALL
Java_de_telvedex_cameralibrary_OpenCVEngineInterfaceImp_getMagicColorBitmap(JNIEnv *env, jobject, jobject bitmap) {
    cv::Mat out;
    bitmapToMat(env, bitmap).convertTo(out, -1, 1.5, 20);
    return matToBitmap(env, bitmap, out);
}

/** Black and white by an adaptive threshold over the gray image. */
JNIEXPORT jobject JNICALL
Java_de_telvedex_cameralibrary_OpenCVEngineInterfaceImp_getBWBitmap(JNIEnv *env, jobject, jobject bitmap) {
    cv::Mat gray, bw;
    cv::cvtColor(bitmapToMat(env, bitmap), gray, cv::COLOR_BGR2GRAY);
    cv::adaptiveThreshold(gray, bw, 255, cv::ADAPTIVE_THRESH_MEAN_C, cv::THRESH_BINARY, 15, 15);
    return matToBitmap(env, bitmap, bw);
}

}  // extern "C"

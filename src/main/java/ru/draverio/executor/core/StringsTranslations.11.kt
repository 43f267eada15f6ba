/*
 * Holds translated interface text as read-only maps from a string key to display text, one map per
 * language, gathered into one public table keyed by a two-letter language code. A lookup takes two
 * steps: choose the language map by code, then choose the text by key. Either step returns null
 * from Map.get when the code or key is absent, so any default must come from the caller. Every
 * language map is meant to carry the same key set, so a key added to one map must be added to all
 * of them. The texts have no format placeholders: numbers such as the 8-digit code and the
 * 15-second countdown are written into each text.
 */
package ru.draverio.executor.core

// Android UI string tables: the Indonesian and Vietnamese string maps, and the combined
// table of all locale maps keyed by language code. The remaining locale maps
// (LV, KA, UZ, KK, IT, AR, HE, HI, ZH, JA, KO, PL) are declared elsewhere in this file.

private val ANDROID_I18N_ID = mapOf(
    "login_tagline" to "Pelaksana tugas di ponsel Anda: antrean tugas seperti plugin Chrome, surfing dengan Referer, login sosial di dalam aplikasi.",
    "login_email" to "Email akun", "login_password" to "Kata sandi",
    "login_signing_in" to "Sedang masuk…", "login_sign_in" to "Masuk",
    "login_code_title" to "Kode dari kabinet (8 digit)", "login_code_label" to "Kode pairing",
    "login_code_button" to "Hubungkan dengan kode", "login_check_update" to "Periksa pembaruan",
    "work_session" to "Sesi", "work_credits" to "kredit", "work_network" to "Jaringan",
    "work_action" to "Aksi", "work_auto_next" to "Ambil tugas berikutnya secara otomatis",
    "work_take_best" to "Ambil yang bayarannya tertinggi", "work_working" to "Bekerja…",
    "work_stop" to "Berhenti", "work_support" to "Bantuan", "work_update" to "Perbarui",
    "work_logout" to "Keluar", "work_accounts" to "Akun", "work_choose" to "Pilih jaringan dan aksi",
    "work_language" to "Bahasa", "work_screenshot" to "Tangkapan layar",
    "task_title" to "Tugas", "task_reward" to "Imbalan", "task_duration" to "Waktu di halaman",
    "task_seconds" to "dtk", "task_instructions" to "Petunjuk", "task_comment" to "Komentar yang akan diposting",
    "task_network_note" to "Batasan dalam aplikasi", "task_open" to "Buka tugas", "task_cancel" to "Batal",
    "task_open_tg" to "Buka di Telegram",
    "task_opened_tg" to "Terbuka di Telegram — bergabung dan kembali ke aplikasi: kredit akan masuk sendiri.",
    "task_tg_failed" to "Tidak dapat membuka Telegram — buka tugas di browser dalam aplikasi",
    "work_system_shot" to "Layar sistem",
    "shot_countdown" to "Tangkapan layar dalam 15 dtk — beralih ke aplikasi yang Anda butuhkan untuk tugas ini",
    "shot_failed" to "Tangkapan layar gagal — coba lagi",
    "shot_notif_title" to "DraveRio: tangkapan layar", "shot_notif_text" to "Menangkap layar untuk tangkapan layar tugas",
    "status_searching" to "Mencari tugas…", "status_no_task" to "Tidak ada tugas tersedia",
    "status_paused" to "Berhenti — antrean dijeda", "status_ready" to "Siap",
    "status_credited" to "Dikreditkan",
    "error_no_task" to "Tidak ada tugas yang cocok saat ini. Coba aksi lain atau coba lagi nanti.",
    "error_session" to "Sesi Anda telah berakhir. Masuk lagi.",
    "error_network" to "Tidak dapat menghubungi DraveRio. Periksa koneksi internet Anda dan coba lagi.",
    "error_server" to "DraveRio untuk sementara tidak tersedia. Silakan coba lagi nanti.",
    "error_catalog" to "Tidak dapat memuat daftar tugas. Periksa koneksi Anda dan coba lagi.",
    "error_catalog_loading" to "Daftar jaringan masih dimuat. Tunggu beberapa detik dan coba lagi.",
    "error_complete" to "Tidak dapat memverifikasi tugas. Biarkan halaman tetap terbuka dan coba lagi.",
    "error_generic" to "Terjadi kesalahan. Silakan coba lagi.",
    "accounts_title" to "Akun", "accounts_back" to "Kembali",
    "accounts_hint" to "Masuk ke social networks yang ingin Anda gunakan. Sesi tetap tersimpan di aplikasi (bukan di Chrome ponsel).",
    "accounts_open" to "Buka login",
    "accounts_loading" to "Memuat daftar jaringan… Tunggu beberapa detik dan buka Akun lagi.",
    "work_work" to "Kerja", "dlg_update_title" to "Pembaruan tersedia",
    "dlg_update_body" to "Versi baru aplikasi DraveRio telah rilis. Perbarui — build terbaru memperbaiki login sosial dan bug UI.",
    "dlg_update_now" to "Perbarui", "dlg_update_later" to "Nanti",
    "dlg_report_title" to "Laporkan masalah",
    "dlg_report_hint" to "Jelaskan masalahnya — laporan langsung masuk ke tim bantuan kami sebagai tiket.",
    "dlg_report_placeholder" to "Apa yang terjadi?", "dlg_report_send" to "Kirim",
    "dlg_report_cancel" to "Batal", "dlg_sent_title" to "Terkirim",
    "dlg_sent_body" to "Laporan Anda telah dikirim ke tim bantuan. Kami akan menjawab di tiket kabinet — bagian «Bantuan» di situs.",
    "dlg_ok" to "OK", "dlg_close" to "Tutup", "dlg_pair_title" to "Ganti akun?",
    "dlg_pair_body" to "Tautan pairing ini akan menggantikan sesi DraveRio saat ini dengan akun lain. Pekerjaan dan antrean akan berhenti.",
    "dlg_pair_confirm" to "Ganti",
)

/**
 * Vietnamese texts, under the same keys as the Indonesian map above. Several pairs share one line,
 * which makes a repeated key easy to miss. mapOf does not reject duplicates: the later pair
 * silently replaces the earlier one, and the map keeps only the first position of that key. Some
 * texts quote other entries by their wording. For example, dlg_sent_body names the section «Hỗ
 * trợ», which is the work_support label. Likewise shot_countdown says "15 giây", and task_seconds
 * is "giây". If one of those labels changes, the sentences that quote it must be edited to match.
 */
private val ANDROID_I18N_VI = mapOf(
    "login_tagline" to "Trình thực hiện nhiệm vụ trên điện thoại: hàng đợi việc như tiện ích Chrome, lướt web với Referer, đăng nhập mạng xã hội ngay trong ứng dụng.",
    "login_email" to "Email tài khoản", "login_password" to "Mật khẩu",
    "login_signing_in" to "Đang đăng nhập…", "login_sign_in" to "Đăng nhập",
    "login_code_title" to "Mã từ cabinet (8 chữ số)", "login_code_label" to "Mã ghép nối",
    "login_code_button" to "Kết nối bằng mã", "login_check_update" to "Kiểm tra cập nhật",
    "work_session" to "Phiên", "work_credits" to "credit", "work_network" to "Mạng",
    "work_action" to "Hành động", "work_auto_next" to "Tự động nhận việc tiếp theo",
    "work_take_best" to "Nhận việc trả cao nhất", "work_working" to "Đang làm…",
    "work_stop" to "Dừng", "work_support" to "Hỗ trợ", "work_update" to "Cập nhật",
    "work_logout" to "Đăng xuất", "work_accounts" to "Tài khoản", "work_choose" to "Chọn mạng và hành động",
    "work_language" to "Ngôn ngữ", "work_screenshot" to "Ảnh chụp màn hình",
    "task_title" to "Nhiệm vụ", "task_reward" to "Thưởng", "task_duration" to "Thời gian trên trang",
    "task_seconds" to "giây", "task_instructions" to "Hướng dẫn", "task_comment" to "Bình luận cần đăng",
    "task_network_note" to "Hạn chế trong ứng dụng", "task_open" to "Mở nhiệm vụ", "task_cancel" to "Hủy",
    "task_open_tg" to "Mở trong Telegram",
    "task_opened_tg" to "Đã mở trong Telegram — hãy tham gia rồi quay lại ứng dụng: credit sẽ tự động được cộng.",
    "task_tg_failed" to "Không mở được Telegram — hãy mở nhiệm vụ trong trình duyệt của ứng dụng",
    "work_system_shot" to "Màn hình hệ thống",
    "shot_countdown" to "Chụp màn hình sau 15 giây — hãy chuyển sang ứng dụng cần làm nhiệm vụ",
    "shot_failed" to "Chụp màn hình thất bại — thử lại",
    "shot_notif_title" to "DraveRio: chụp màn hình", "shot_notif_text" to "Đang chụp màn hình để lấy ảnh nhiệm vụ",
    "status_searching" to "Đang tìm nhiệm vụ…", "status_no_task" to "Không có nhiệm vụ nào",
    "status_paused" to "Đã dừng — hàng đợi tạm dừng", "status_ready" to "Sẵn sàng",
    "status_credited" to "Đã cộng credit",
    "error_no_task" to "Hiện không có nhiệm vụ phù hợp. Hãy thử hành động khác hoặc thử lại sau.",
    "error_session" to "Phiên của bạn đã hết hạn. Hãy đăng nhập lại.",
    "error_network" to "Không kết nối được DraveRio. Kiểm tra kết nối internet và thử lại.",
    "error_server" to "DraveRio tạm thời không khả dụng. Vui lòng thử lại sau.",
    "error_catalog" to "Không tải được danh sách nhiệm vụ. Kiểm tra kết nối và thử lại.",
    "error_catalog_loading" to "Danh sách mạng vẫn đang tải. Đợi vài giây rồi thử lại.",
    "error_complete" to "Không xác minh được nhiệm vụ. Hãy giữ trang mở và thử lại.",
    "error_generic" to "Đã xảy ra lỗi. Vui lòng thử lại.",
    "accounts_title" to "Tài khoản", "accounts_back" to "Quay lại",
    "accounts_hint" to "Đăng nhập vào các mạng xã hội bạn muốn làm việc. Phiên đăng nhập được lưu trong ứng dụng (không phải trong Chrome của điện thoại).",
    "accounts_open" to "Mở đăng nhập",
    "accounts_loading" to "Đang tải danh sách mạng… Đợi vài giây rồi mở lại Tài khoản.",
    "work_work" to "Làm việc", "dlg_update_title" to "Có bản cập nhật",
    "dlg_update_body" to "Đã có phiên bản mới của ứng dụng DraveRio. Hãy cập nhật — các bản gần đây đã sửa lỗi đăng nhập mạng xã hội và giao diện.",
    "dlg_update_now" to "Cập nhật", "dlg_update_later" to "Để sau",
    "dlg_report_title" to "Báo cáo sự cố",
    "dlg_report_hint" to "Mô tả sự cố — nội dung sẽ được gửi thẳng đến bộ phận hỗ trợ dưới dạng ticket.",
    "dlg_report_placeholder" to "Đã xảy ra chuyện gì?", "dlg_report_send" to "Gửi",
    "dlg_report_cancel" to "Hủy", "dlg_sent_title" to "Đã gửi",
    "dlg_sent_body" to "Báo cáo của bạn đã được gửi đến hỗ trợ. Chúng tôi sẽ trả lời trong ticket ở cabinet — mục «Hỗ trợ» trên trang web.",
    "dlg_ok" to "OK", "dlg_close" to "Đóng", "dlg_pair_title" to "Chuyển tài khoản?",
    "dlg_pair_body" to "Liên kết ghép nối này sẽ thay thế phiên DraveRio hiện tại bằng một tài khoản khác. Công việc và hàng đợi sẽ dừng lại.",
    "dlg_pair_confirm" to "Chuyển",
)

/**
 * The language code is the lookup key. For example, ANDROID_I18N["vi"]?.get("dlg_ok") gives "OK",
 * while a code not listed here, such as "en", gives null at the first step. The code a caller
 * passes must match these keys exactly. Java's Locale.getLanguage has long reported Hebrew as "iw"
 * and Indonesian as "in", so a raw value from it may miss "he" or "id". Top-level properties in
 * one file are initialized in textual order, so every map named here must be declared above this
 * table; otherwise the table would hold null. mapOf keeps insertion order, so iterating the table
 * follows the order listed.
 */
val ANDROID_I18N = mapOf(
    "lv" to ANDROID_I18N_LV,
    "ka" to ANDROID_I18N_KA,
    "uz" to ANDROID_I18N_UZ,
    "kk" to ANDROID_I18N_KK,
    "it" to ANDROID_I18N_IT,
    "ar" to ANDROID_I18N_AR,
    "he" to ANDROID_I18N_HE,
    "hi" to ANDROID_I18N_HI,
    "zh" to ANDROID_I18N_ZH,
    "ja" to ANDROID_I18N_JA,
    "ko" to ANDROID_I18N_KO,
    "pl" to ANDROID_I18N_PL,
    "id" to ANDROID_I18N_ID,
    "vi" to ANDROID_I18N_VI,
)

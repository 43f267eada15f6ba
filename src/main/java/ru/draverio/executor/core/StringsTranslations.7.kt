/*
 * Hebrew text for the app's screens, held as one table that maps a stable string key to its
 * translation. Keys are grouped by prefix for the screen or flow they serve: sign-in, the work
 * screen, a single task, screenshots, status lines, error messages, the accounts screen and
 * dialogs. The table is private, so only code in this same file can read it. The values are
 * finished sentences, and some of them name specific buttons, sections or actions. A key's text
 * should therefore be changed together with any other language's text for that key.
 */
package ru.draverio.executor.core

/**
 * mapOf builds a read-only map that keeps the order of its entries. If a key is written twice, the
 * later pair silently replaces the earlier one, so each new key must be unique within this list. A
 * lookup by index, as in map["login_email"], returns null for a key that is not listed. Callers
 * therefore need their own fallback whenever a key is missing here.
 */
private val ANDROID_I18N_HE: Map<String, String> = mapOf(
    "login_tagline" to "מבצע משימות מהטלפון: תור משימות כמו בתוסף ל-Chrome, גלישה עם Referer והתחברות לרשתות חברתיות בתוך האפליקציה.",
    "login_email" to "אימייל החשבון", "login_password" to "סיסמה", "login_signing_in" to "מתחבר…", "login_sign_in" to "התחברות",
    "login_code_title" to "קוד מהקבinet (8 ספרות)", "login_code_label" to "קוד צימוד", "login_code_button" to "התחברות עם קוד",
    "login_check_update" to "בדיקת עדכונים",
    "work_session" to "הפעלה", "work_credits" to "קרדיטים", "work_network" to "רשת", "work_action" to "פעולה",
    "work_auto_next" to "קח אוטומטית את הבא", "work_take_best" to "קח את הרווחי ביותר",
    "work_working" to "עובד…", "work_stop" to "עצור", "work_support" to "תמיכה", "work_update" to "עדכון",
    "work_logout" to "התנתקות", "work_accounts" to "חשבונות", "work_choose" to "בחר רשת ופעולה", "work_language" to "שפה", "work_screenshot" to "צילום מסך",
    "task_title" to "משימה", "task_reward" to "תגמול", "task_duration" to "זמן בעמוד", "task_seconds" to "שניות",
    "task_instructions" to "הוראות", "task_comment" to "תגובה לפרסום",
    "task_network_note" to "מגבלה בתוך האפליקציה",
    "task_open" to "פתח משימה",
    "task_cancel" to "ביטול",
    "task_open_tg" to "פתח ב-Telegram",
    "task_opened_tg" to "נפתח ב-Telegram — הצטרף וחזור לאפליקציה: הקרדיט יגיע מעצמו.",
    "task_tg_failed" to "לא ניתן לפתוח את Telegram — פתח את המשימה בדפדפן המובנה",
    "work_system_shot" to "צילום מסך מערכת",
    "shot_countdown" to "צילום מסך בעוד 15 שניות — עבור לאפליקציה הדרושה לביצוע המשימה",
    "shot_failed" to "צילום המסך נכשל — נסה שוב",
    "shot_notif_title" to "DraveRio: צילום מסך",
    "shot_notif_text" to "מצלם את המסך עבור צילום המשימה",
    "status_searching" to "מחפש משימה…", "status_no_task" to "אין משימות זמינות", "status_paused" to "נעצר — התור הושהה",
    "status_ready" to "מוכן", "status_credited" to "זוכה",
    "error_no_task" to "אין כרגע משימות מתאימות. נסה פעולה אחרת או נסה שוב מאוחר יותר.",
    "error_session" to "פג תוקף ההפעלה. התחבר מחדש.",
    "error_network" to "לא ניתן להגיע ל-DraveRio. בדוק את חיבור האינטרנט ונסה שוב.",
    "error_server" to "DraveRio אינו זמין זמנית. נסה שוב מאוחר יותר.",
    "error_catalog" to "לא ניתן לטעון את רשימת המשימות. בדוק את החיבור ונסה שוב.",
    "error_catalog_loading" to "רשימת הרשתות עדיין נטענת. המתן מספר שניות ונסה שוב.",
    "error_complete" to "לא ניתן לאמת את המשימה. השאר את העמוד פתוח ונסה שוב.",
    "error_generic" to "משהו השתבש. נסה שוב.",
    "accounts_title" to "חשבונות", "accounts_back" to "חזרה",
    "accounts_hint" to "התחבר לרשתות החברתיות שבהן ברצונך לעבוד. ההפעלה נשמרת באפליקציה (לא ב-Chrome של הטלפון).",
    "accounts_open" to "פתח התחברות", "accounts_loading" to "טוען את רשימת הרשתות… המתן מספר שניות ופתח שוב את חשבונות.",
    "work_work" to "עבודה",
    "dlg_update_title" to "עדכון זמין",
    "dlg_update_body" to "גרסה חדשה של אפליקציית DraveRio יצאה. עדכן — גרסאות אחרונות מתקנות באגים בהתחברות לרשתות חברתיות ובממשק.",
    "dlg_update_now" to "עדכן",
    "dlg_update_later" to "מאוחר יותר",
    "dlg_report_title" to "דווח על בעיה",
    "dlg_report_hint" to "תאר את הבעיה — היא נשלחת ישירות לתמיכה שלנו כפנייה.",
    "dlg_report_placeholder" to "מה קרה?",
    "dlg_report_send" to "שלח",
    "dlg_report_cancel" to "ביטול",
    "dlg_sent_title" to "נשלח",
    "dlg_sent_body" to "הדיווח שלך נשלח לתמיכה. נענה בפנייה בקבinet —section «תמיכה» באתר.",
    "dlg_ok" to "אישור",
    "dlg_close" to "סגור",
    "dlg_pair_title" to "להחליף חשבון?",
    "dlg_pair_body" to "קישור הצימוד הזה יחליף את הפעלת DraveRio הנוכחית בחשבון אחר. העבודה והתור ייעצרו.",
    "dlg_pair_confirm" to "החלף"
)

package ru.draverio.executor.core

/**
 * Built-in Latvian translation table for the app's interface strings: login, work, task, status,
 * error, accounts and dialog texts.
 */
private val ANDROID_I18N_LV: Map<String, String> = mapOf("login_tagline" to
        "Uzdevumu izpildītājs tavā telefonā: darbu rinda kā Chrome spraudnim, sērfošana ar Referer, sociālās pieteikšanās lietotnē.",
        "login_email" to "Konta e-pasts", "login_password" to "Parole",
        "login_signing_in" to "Pieteikšanās…",
        "login_sign_in" to "Pieteikties", "login_code_title" to "Kods no kabineta (8 cipari)",
        "login_code_label" to "Savienošanas kods",
        "login_code_button" to "Savienot ar kodu",
        "login_check_update" to "Pārbaudīt atjauninājumus",
        "work_session" to "Sesija", "work_credits" to "kredīti",
        "work_network" to "Tīkls", "work_action" to "Darbība",
        "work_auto_next" to "Automātiski ņemt nākamo",
        "work_take_best" to "Ņemt visaugstāk apmaksāto",
        "work_working" to "Darbs…", "work_stop" to "Apturēt",
        "work_support" to "Atbalsts", "work_update" to "Atjaunināt",
        "work_logout" to "Iziet", "work_accounts" to "Konti",
        "work_choose" to "Izvēlies tīklu un darbību",
        "work_language" to "Valoda", "work_screenshot" to "Ekrānuzņēmums",
        "task_title" to "Uzdevums", "task_reward" to "Atlīdzība",
        "task_duration" to "Laiks lapā", "task_seconds" to "sek.",
        "task_instructions" to "Norādījumi",
        "task_comment" to "Komentārs, ko publicēt",
        "task_network_note" to "Ierobežojums lietotnē",
        "task_open" to "Atvērt uzdevumu", "task_cancel" to "Atcelt",
        "task_open_tg" to "Atvērt Telegram",
        "task_opened_tg" to
        "Atvērts Telegram — pievienojies un atgriezies lietotnē: kredīts pienāks pats.",
        "task_tg_failed" to
        "Nevarēja atvērt Telegram — atver uzdevumu lietotnes pārlūkā",
        "work_system_shot" to "Sistēmas ekrāns",
        "shot_countdown" to
        "Ekrāna uzņemšana pēc 15 sek. — pārslēdzies uz lietotni, kurā jāveic uzdevums",
        "shot_failed" to
        "Ekrāna uzņemšana neizdevās — mēģini vēlreiz",
        "shot_notif_title" to "DraveRio: ekrāna uzņemšana",
        "shot_notif_text" to
        "Notiek ekrāna uzņemšana uzdevuma ekrānuzņēmumam",
        "status_searching" to "Meklē uzdevumu…",
        "status_no_task" to "Nav pieejamu uzdevumu",
        "status_paused" to "Apturēts — rinda pauzēta",
        "status_ready" to "Gatavs", "status_credited" to "Ieskaitīts",
        "error_no_task" to
        "Šobrīd nav piemērotu uzdevumu. Pamēģini citu darbību vai vēlāk atgriezies.",
        "error_session" to "Sesija ir beigusies. Pieteicies vēlreiz.",
        "error_network" to
        "Nevarēja sazināties ar DraveRio. Pārbaudi interneta savienojumu un mēģini vēlreiz.",
        "error_server" to
        "DraveRio īslaicīgi nav pieejams. Lūdzu, mēģini vēlāk.",
        "error_catalog" to
        "Nevarēja ielādēt uzdevumu sarakstu. Pārbaudi savienojumu un mēģini vēlreiz.",
        "error_catalog_loading" to
        "Tīklu saraksts vēl ielādējas. Pagaidi pāris sekundes un mēģini vēlreiz.",
        "error_complete" to
        "Nevarēja pārbaudīt uzdevumu. Turi lapu atvērtu un mēģini vēlreiz.",
        "error_generic" to "Kaut kas nogāja greizi. Lūdzu, mēģini vēlreiz.",
        "accounts_title" to "Konti", "accounts_back" to "Atpakaļ",
        "accounts_hint" to
        "Pieteicies sociālajos tīklos, ar kuriem vēlies strādāt. Sesija paliek lietotnē (nevis tālruņa Chrome).",
        "accounts_open" to "Atvērt pieteikšanos",
        "accounts_loading" to
        "Ielādē tīklu sarakstu… Pagaidi pāris sekundes un atver Konti vēlreiz.",
        "work_work" to "Darbs", "dlg_update_title" to "Pieejams atjauninājums",
        "dlg_update_body" to
        "Ir iznākusi jauna DraveRio lietotnes versija. Atjaunini — jaunākās versijas labo sociālo pieteikšanos un saskarnes kļūdas.",
        "dlg_update_now" to "Atjaunināt", "dlg_update_later" to "Vēlāk",
        "dlg_report_title" to "Ziņot par problēmu",
        "dlg_report_hint" to
        "Apraksti problēmu — tā nonāks tieši mūsu atbalstam kā pieteikums.",
        "dlg_report_placeholder" to "Kas notika?", "dlg_report_send" to "Sūtīt",
        "dlg_report_cancel" to "Atcelt", "dlg_sent_title" to "Nosūtīts",
        "dlg_sent_body" to
        "Tavs ziņojums nonāca atbalstam. Atbildēsim kabineta pieteikumā — sadaļā «Atbalsts» vietnē.",
        "dlg_ok" to "Labi", "dlg_close" to "Aizvērt",
        "dlg_pair_title" to "Mainīt kontu?",
        "dlg_pair_body" to
        "Šī savienošanas saite aizstās pašreizējo DraveRio sesiju ar citu kontu. Darbs un rinda apstāsies.",
        "dlg_pair_confirm" to "Mainīt")

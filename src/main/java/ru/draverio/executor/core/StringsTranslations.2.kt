package ru.draverio.executor.core

// Georgian (ka) string table for the Android interface, mapping resource keys to translated text.

private val ANDROID_I18N_KA: Map<String, String> =
    mapOf(
        // ---- Login ----
        "login_tagline" to "დავალების შემსრულებელი შენს ტელეფონში: სამუშაოების რიგი Chrome-ის დამატების მსგავსად, დათვალიერება Referer-ით, სოციალური შესვლები აპში.",
        "login_email" to "ელფოსტა ანგარიშისთვის" /* "Email for account" */,
        "login_password" to "პაროლი" /* "Password" */,
        "login_signing_in" to "შესვლა…" /* "Signing in…" */,
        "login_sign_in" to "შესვლა" /* "Sign in" */,
        "login_code_title" to "კოდი კაბინეტიდან (8 ციფრი)",
        "login_code_label" to "დაკავშირების კოდი" /* "Link code" */,
        "login_code_button" to "დაკავშირება კოდით" /* "Link with code" */,
        "login_check_update" to "განახლების შემოწმება",

        // ---- Work screen ----
        "work_session" to "სესია" /* "Session" */,
        "work_credits" to "კრედიტები" /* "Credits" */,
        "work_network" to "ქსელი" /* "Network" */,
        "work_action" to "მოქმედება" /* "Action" */,
        "work_auto_next" to "შემდეგის ავტომატურად აღება",
        "work_take_best" to "ყველაზე მაღალანაზღაურებადის აღება",
        "work_working" to "მუშაობა…" /* "Working…" */,
        "work_stop" to "გაჩერება" /* "Stop" */,
        "work_support" to "მხარდაჭერა" /* "Support" */,
        "work_update" to "განახლება",
        "work_logout" to "გასვლა" /* "Log out" */,
        "work_accounts" to "ანგარიშები" /* "Accounts" */,
        "work_choose" to "აირჩიე ქსელი და მოქმედება",
        "work_language" to "ენა" /* "Language" */,
        "work_screenshot" to "ეკრანის სურათი",

        // ---- Current task ----
        "task_title" to "დავალება" /* "task" */,
        "task_reward" to "ჯილდო" /* "Reward" */,
        "task_duration" to "დრო გვერდზე" /* "Time on page" */,
        "task_seconds" to "წმ" /* "sec" */,
        "task_instructions" to "ინსტრუქციები" /* "Instructions" */,
        "task_comment" to "კომენტარი გამოსაქვეყნებლად",
        "task_network_note" to "შეზღუდვა აპში",
        "task_open" to "დავალების გახსნა",
        "task_cancel" to "გაუქმება" /* "Cancel" */,
        "task_open_tg" to "გახსნა Telegram-ში",
        "task_opened_tg" to "გაიხსნა Telegram-ში — შემოუერთდი და დაბრუნდი აპში: კრედიტი თავისით ჩაირიცხება.",
        "task_tg_failed" to "Telegram ვერ გაიხსნა — გახსენი დავალება აპის ბრაუზერში",

        // ---- Screenshot ----
        "work_system_shot" to "სისტემური ეკრანი",
        "shot_countdown" to "ეკრანის გადაღება 15 წმ-ში — გადადი აპზე, რომელშიც დავალება უნდა შეასრულო",
        "shot_failed" to "ეკრანის გადაღება ვერ მოხერხდა — სცადე ხელახლა" /* "Screenshot failed — retry" */,
        "shot_notif_title" to "DraveRio: ეკრანის გადაღება",
        "shot_notif_text" to "ეკრანის გადაღება დავალების სურათისთვის",

        // ---- Status ----
        "status_searching" to "დავალების ძებნა…",
        "status_no_task" to "დავალებები არ არის",
        "status_paused" to "გაჩერდა — რიგი შეჩერებულია",
        "status_ready" to "მზადაა",
        "status_credited" to "ჩაირიცხა",

        // ---- Errors ----
        "error_no_task" to "ამჟამად შესაფერისი დავალებები არ არის. სცადე სხვა მოქმედება ან მოგვიანებით სცადე ხელახლა." /* "No suitable task right now — try another action or retry later." */,
        "error_session" to "სესია ამოიწურა. გაიარე შესვლა ხელახლა.",
        "error_network" to "DraveRio-თან დაკავშირება ვერ მოხერხდა. შეამოწმე ინტერნეტი და სცადე ხელახლა." /* "Can't reach DraveRio. Check your connection and retry." */,
        "error_server" to "DraveRio დროებით მიუწვდომელია. გთხოვთ, სცადოთ მოგვიანებით.",
        "error_catalog" to "დავალებების სია ვერ ჩაიტვირთა. შეამოწმე კავშირი და სცადე ხელახლა.",
        "error_catalog_loading" to "ქსელების სია ჯერ იტვირთება. დაელოდე რამდენიმე წამს და სცადე ხელახლა.",
        "error_complete" to "დავალების დადასტურება ვერ მოხერხდა. დატოვე გვერდი ღიად და სცადე ხელახლა.",
        "error_generic" to "რაღაც შეცდომა მოხდა. გთხოვთ, სცადოთ ხელახლა.",

        // ---- Accounts ----
        "accounts_title" to "ანგარიშები" /* "Accounts" */,
        "accounts_back" to "უკან" /* "Back" */,
        "accounts_hint" to "გაიარე შესვლა იმ სოციალურ ქსელებში, რომლებთანაც გინდა მუშაობა. სესია რჩება აპში (და არა ტელეფონის Chrome-ში).",
        "accounts_open" to "შესვლის გახსნა",
        "accounts_loading" to "ქსელების სია იტვირთება… დაელოდე რამდენიმე წამს და ისევ გახსენი ანგარიშები.",

        // ---- Work tab ----
        "work_work" to "მუშაობა",

        // ---- Update / report / pairing dialogs ----
        "dlg_update_title" to "ხელმისაწვდომია განახლება",
        "dlg_update_body" to "გამოვიდა DraveRio-ის აპის ახალი ვერსია. განაახლე — ბოლო ბილდები ასწორებენ სოციალური შესვლების და ინტერფეისის ხარვეზებს.",
        "dlg_update_now" to "განახლება",
        "dlg_update_later" to "მოგვიანებით",

        "dlg_report_title" to "პრობლემის შეტყობინება",
        "dlg_report_hint" to "აღწერე პრობლემა — ის პირდაპირ მიდის ჩვენს მხარდაჭერაში, როგორც სატიკეტო.",
        "dlg_report_placeholder" to "რა მოხდა?",
        "dlg_report_send" to "გაგზავნა",
        "dlg_report_cancel" to "გაუქმება",

        "dlg_sent_title" to "გაგზავნილია",
        "dlg_sent_body" to "შენი შეტყობინება მხარდაჭერაში გაიგზავნა. პასუხს მიიღებ კაბინეტის სატიკეტოში — საიტის «მხარდაჭერის» განყოფილებაში.",
        "dlg_ok" to "კარგი",

        "dlg_close" to "დახურვა",


        "dlg_pair_title" to "ანგარიშის შეცვლა?",
        "dlg_pair_body" to "ეს დაკავშირების ბმული შეცვლის მიმდინარე DraveRio-ის სესიას სხვა ანგარიშით. მუშაობა და რიგი შეჩერდება.",
        "dlg_pair_confirm" to "შეცვლა",
    )

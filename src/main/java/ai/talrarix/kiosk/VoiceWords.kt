/*
 * Holds the keyword and phrase tables that a voice assistant checks spoken text against, with one
 * table per supported language. The private constructor means the only instances are the four
 * built in the companion object. When the companion object initializes, it builds all four tables
 * at once, in declaration order. After that, every lookup through forLanguage returns one of these
 * shared, read-only instances. Every plain word list goes through n, so its entries are stored in
 * KioskConfig.normalize form, but the takePhoto pattern is compiled exactly as written.
 */
package ai.talrarix.kiosk

/**
 * Palabras clave que reconoce el asistente de voz, una instancia por idioma.
 *
 * Todas las listas ya van normalizadas con [KioskConfig.normalize].
 */
class VoiceWords private constructor(
    val emergency: List<String>,
    val talrarixNames: List<String>,
    val assistantNames: List<String>,
    val greetings: List<String>,
    val openApp: List<String>,
    val whatsapp: List<String>,
    val camera: List<String>,
    val takePhoto: Regex,
    val gallery: List<String>,
    val call: List<String>,
    val time: List<String>,
    val meds: List<String>,
    // Palabras de tomas de medicación y de mediciones (tensión, glucosa, peso).
    val talrarixMeds: List<String>,
    // Frases que preguntan qué toma queda pendiente.
    val talrarixPhrases: List<String>,
    // Una lista de palabras por tipo de contacto: hijo, hija, cuidador.
    val contacts: List<List<String>>,
    val bye: List<String> = emptyList(),
    val question: List<String> = emptyList(),
    val stop: List<String> = emptyList(),
    val byeAlone: List<String> = emptyList(),
) {
    /**
     * forLanguage compares the code by exact string equality, so only the four literal codes
     * select their tables. For example, "en-US" or "EN" does not equal "en" and gets the Spanish
     * table. Each call returns the same cached instance rather than building a new one. The four
     * optional lists (bye, question, stop and byeAlone) keep their empty defaults only for a
     * caller outside this companion, because every table below supplies them.
     */
    companion object {
        // Cualquier idioma no reconocido usa el español.
        fun forLanguage(language: String): VoiceWords = when (language) {
            "en" -> english
            "fr" -> french
            "ar" -> arabic
            else -> spanish
        }

        /**
         * n keeps the order of its arguments and any duplicates, since map produces one normalized
         * entry per word. The literals are already written in a normalized style, without accents
         * or apostrophes, such as "me he caido" and "i ve fallen". They still pass through
         * normalize so each list matches whatever form that function gives to transcripts.
         */
        private fun n(vararg words: String): List<String> = words.map { KioskConfig.normalize(it) }

        /**
         * Some words sit in more than one list here: "asistente" is in both talrarixNames and
         * openApp, "doctora" is in assistantNames and in the caregiver contacts, and "basta",
         * "calla" and "silencio" are in both bye and stop. Nothing in this class decides which
         * list wins a match. In takePhoto, the \b anchors the verb at a word start and the article
         * is optional. So "quiero sacar una foto" and "saca foto" both match, and "fotos" also
         * matches because the pattern has no closing boundary.
         */
        private val spanish = VoiceWords(
            emergency = n(
                "emergencia", "socorro", "ayuda", "me cai", "me he caido", "auxilio", "urgencia",
                "necesito ayuda", "ayudame por favor", "ayuda por favor",
                "llama a emergencias", "llama al 112",
                "no me puedo levantar", "no puedo levantarme", "ayudame a levantarme",
            ),
            talrarixNames = n("talrarix", "mi vor", "mibor", "mi bor", "asistente"),
            assistantNames = n("doctora"),
            greetings = n("hola", "oye"),
            openApp = n("abrir", "abre", "salud", "medico", "cita", "asistente"),
            whatsapp = n("whatsapp", "mensaje", "mensajes", "grupo"),
            camera = n("camara"),
            takePhoto = Regex("\\b(toma|tomar|saca|sacar) (una )?foto"),
            gallery = n("foto", "fotos", "galeria", "album"),
            call = n("llamar", "llama", "llamada", "telefono"),
            time = n("hora", "dia", "fecha"),
            meds = n("pastilla", "pastillas", "medicamento", "medicamentos", "remedio", "remedios", "medicina", "medicinas", "medicacion"),
            talrarixMeds = n("tome", "tomado", "pastilla", "pastillas", "medicamento", "medicamentos", "remedio", "remedios", "medicina", "medicinas", "tension", "presion", "glucosa", "azucar", "glucemia", "peso", "pese", "kilos"),
            talrarixPhrases = n("me toca"),
            contacts = listOf(n("hijo"), n("hija"), n("cuidador", "cuidadora", "enfermero", "enfermera", "doctor", "doctora")),
            bye = n("adios", "gracias", "nada mas", "ya esta", "listo", "chao", "chau", "hasta luego", "eso es todo", "calla", "callate", "silencio", "terminar", "termina", "hasta manana", "hasta pronto", "hasta otra", "nos vemos", "que descanses", "luego hablamos", "muchas gracias", "no gracias", "vale gracias", "ya esta bien", "es todo", "ya termine", "ya hemos terminado", "hemos terminado", "he terminado", "olvidalo", "dejalo", "dejalo ya", "basta", "apagate", "vale ya", "de acuerdo gracias", "perfecto gracias"),
            question = n("es alta", "es baja", "es normal", "es bueno", "es malo", "esta bien", "puedo", "debo", "por que", "como", "cuanto", "cual", "que es", "que significa", "es peligroso"),
            stop = n("deja de hablar", "para de hablar", "no hables", "no hables mas", "basta", "basta ya", "para ya", "callate", "calla", "silencio", "stop", "cierra el pico"),
            byeAlone = n("nada", "nada gracias", "no nada", "buenas noches", "me voy", "ya me voy", "fin", "salir", "no quiero nada", "no necesito nada", "ninguna", "nada mas talrarix"),
        )

        /**
         * The English emergency list names "call 911", while the Spanish one uses "llama al 112",
         * so each language carries its own number phrase. The takePhoto pattern has no closing
         * boundary after "(photo|picture)". This means "take a photograph" and "taking pictures"
         * also match. The word "stop" appears in both bye and stop, and "enough" appears in both
         * stop and byeAlone.
         */
        private val english = VoiceWords(
            emergency = n(
                "help me", "i need help", "emergency", "i fell", "i have fallen", "i ve fallen",
                "sos", "call 911", "call an ambulance",
            ),
            talrarixNames = n("talrarix", "me vor", "my vor", "mi vor", "mevor", "assistant"),
            assistantNames = n("doctor"),
            greetings = n("hello", "hi", "hey", "ok"),
            openApp = n("open", "health", "doctor", "appointment", "assistant"),
            whatsapp = n("whatsapp", "message", "messages", "group"),
            camera = n("camera"),
            takePhoto = Regex("\\b(take|taking) (a )?(photo|picture)"),
            gallery = n("photo", "photos", "picture", "pictures", "gallery", "album"),
            call = n("call", "phone", "ring"),
            time = n("time", "day", "date"),
            meds = n("pill", "pills", "medicine", "medicines", "medication", "medications", "tablet", "tablets"),
            talrarixMeds = n("took", "taken", "pill", "pills", "medicine", "medicines", "medication", "medications", "tablet", "tablets", "pressure", "glucose", "sugar", "weight", "weigh", "kilos"),
            talrarixPhrases = n("what do i take", "what should i take", "what s left", "what is left"),
            contacts = listOf(n("son"), n("daughter"), n("caregiver", "carer", "nurse", "doctor")),
            bye = n("bye", "goodbye", "thank you", "thanks", "that s all", "nothing else", "stop", "be quiet", "done", "that s it", "see you", "see you later", "good night", "talk later", "no thanks", "i m done", "we re done", "that ll be all", "ok thanks", "never mind", "forget it"),
            question = n("is it high", "is it low", "is it normal", "is that", "can i", "should i", "why", "how", "what is", "what does"),
            stop = n("stop talking", "stop", "be quiet", "shut up", "enough", "quiet"),
            byeAlone = n("nothing", "all good", "exit", "enough", "nothing thanks"),
        )

        /**
         * Several French entries are multi-word phrases written with spaces in place of
         * apostrophes and hyphens, such as "qu est ce que je prends" and "rendez vous". This
         * follows the same written style as the other tables. In contacts, "docteur" and "medecin"
         * are caregiver words, and they also appear in assistantNames and openApp respectively.
         */
        private val french = VoiceWords(
            emergency = n(
                "au secours", "a l aide", "aidez moi", "urgence", "je suis tombe", "je suis tombee", "secours",
            ),
            talrarixNames = n("talrarix", "mi vor", "assistant", "assistante"),
            assistantNames = n("docteur", "docteure", "doctoresse"),
            greetings = n("bonjour", "salut", "coucou", "dis"),
            openApp = n("ouvre", "ouvrir", "sante", "medecin", "rendez vous", "assistant"),
            whatsapp = n("whatsapp", "message", "messages", "groupe"),
            camera = n("camera", "appareil photo"),
            takePhoto = Regex("\\b(prends|prendre|fais|faire) (une )?photo"),
            gallery = n("photo", "photos", "galerie", "album"),
            call = n("appeler", "appelle", "appel", "telephone", "telephoner"),
            time = n("heure", "jour", "date"),
            meds = n("medicament", "medicaments", "cachet", "cachets", "pilule", "pilules", "comprime", "comprimes"),
            talrarixMeds = n("pris", "prise", "medicament", "medicaments", "cachet", "cachets", "pilule", "pilules", "comprime", "comprimes", "tension", "pression", "glycemie", "sucre", "glucose", "poids", "pese", "kilos"),
            talrarixPhrases = n("dois prendre", "il me reste", "qu est ce que je prends"),
            contacts = listOf(n("fils"), n("fille"), n("aidant", "aidante", "infirmier", "infirmiere", "docteur", "medecin")),
            bye = n("au revoir", "merci", "c est tout", "rien d autre", "tais toi", "silence", "a bientot", "a demain", "bonne nuit", "bonne soiree", "bonne journee", "ca ira", "non merci", "merci beaucoup", "j ai fini", "on a fini", "laisse tomber", "ca suffit", "stop"),
            question = n("est elle", "est ce", "c est normal", "c est grave", "puis je", "dois je", "pourquoi", "comment", "combien", "qu est ce"),
            stop = n("arrete de parler", "arrete", "tais toi", "silence", "stop", "ca suffit"),
            byeAlone = n("rien", "c est bon", "a plus", "rien merci", "fini"),
        )

        /**
         * The contacts list keeps the same three positions as the other languages: son, then
         * daughter, then caregiver. The daughter position holds two spellings, so any caller that
         * relies on the index finds the same contact type in every language. Unlike the other
         * three patterns, this takePhoto regex has no \b anchor. Its words also go through n like
         * the other tables, so they are stored in normalize form even though they are not Latin
         * script.
         */
        private val arabic = VoiceWords(
            emergency = n(
                "النجدة", "ساعدني", "ساعدوني", "مساعدة", "طوارئ", "وقعت", "سقطت", "إسعاف",
            ),
            talrarixNames = n("ميفور", "مايفور", "talrarix", "مساعد", "المساعد"),
            assistantNames = n("دكتورة", "الدكتورة", "طبيبة", "الطبيبة"),
            greetings = n("مرحبا", "أهلا", "يا"),
            openApp = n("افتح", "صحة", "الصحة", "طبيب", "الطبيب", "موعد", "مساعد"),
            whatsapp = n("واتساب", "واتس", "رسالة", "رسائل", "مجموعة"),
            camera = n("كاميرا", "الكاميرا"),
            takePhoto = Regex("(التقط|خذ|صور) صور"),
            gallery = n("صور", "صورة", "ألبوم", "المعرض"),
            call = n("اتصل", "اتصال", "هاتف", "الهاتف"),
            time = n("الساعة", "الوقت", "اليوم", "التاريخ"),
            meds = n("دواء", "الدواء", "أدوية", "حبة", "حبوب", "دوائي", "أدويتي"),
            talrarixMeds = n("أخذت", "تناولت", "شربت", "دواء", "الدواء", "أدوية", "حبة", "حبوب", "دوائي", "أدويتي", "ضغط", "سكر", "جلوكوز", "وزن", "وزني", "كيلو"),
            talrarixPhrases = n("ماذا علي", "ماذا يجب", "ما الذي علي"),
            contacts = listOf(n("ابني"), n("ابنتي", "بنتي"), n("الممرض", "الممرضة", "الطبيب", "مقدم الرعاية")),
            bye = n("وداعا", "مع السلامة", "شكرا", "يكفي", "اسكت", "تصبح على خير", "إلى اللقاء", "لا شكرا", "انتهيت", "خلاص", "باي", "شكرا جزيلا"),
            question = n("هل", "لماذا", "كيف", "كم", "ما هو", "ماذا"),
            stop = n("اسكت", "توقف", "كفى", "توقف عن الكلام"),
            byeAlone = n("لا شيء", "لا شكرا"),
        )
    }
}

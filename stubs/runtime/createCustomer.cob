00Kunde wurde angelegt

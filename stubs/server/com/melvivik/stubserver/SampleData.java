// Stand-in for the app's web service, which can't be had: the small sample data set it serves
// (users, books with chapters and page text, a glossary, courses).
package com.melvivik.stubserver;

import java.util.ArrayList;
import java.util.List;

final class SampleData {

    static final class User {
        final int id, role;
        final String login, password, firstName, lastName, email;

        User(int id, String login, String password, String firstName, String lastName, int role, String email) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.role = role;
            this.email = email;
        }
    }

    static final class Book {
        final long id;
        final int editionId, statusId;
        final String globalId, title, authorFirst, authorLast, isbn, lastModified;
        final int[] coverColor;
        final List<Chapter> chapters = new ArrayList<>();
        final List<Page> pages = new ArrayList<>();
        final List<Term> glossary = new ArrayList<>();
        final List<Basket> baskets = new ArrayList<>();
        final List<Link> links = new ArrayList<>();

        Book(long id, String globalId, int editionId, String title, String author, String isbn, int statusId,
                String lastModified, int... coverColor) {
            this.id = id;
            this.globalId = globalId;
            this.editionId = editionId;
            this.title = title;
            this.authorFirst = author.substring(0, author.indexOf(' '));
            this.authorLast = author.substring(author.indexOf(' ') + 1);
            this.isbn = isbn;
            this.statusId = statusId;
            this.lastModified = lastModified;
            this.coverColor = coverColor;
        }

        /** Adds a chapter whose pages hold the given texts, numbered on from the book's last page. */
        Book chapter(String name, String... pageTexts) {
            Chapter c = new Chapter((int) id * 10 + chapters.size() + 1, name);
            for (String text : pageTexts) {
                int order = pages.size() + 1;
                Page p = new Page((int) id * 100 + order, order, c, text);
                c.pages.add(p);
                pages.add(p);
            }
            chapters.add(c);
            return this;
        }

        /** Adds a glossary term with its definition in English and in the second language; image: it has a picture. */
        Book term(String term, String definition, String translation, String translatedDefinition, boolean image) {
            glossary.add(new Term(globalId + "-g" + (glossary.size() + 1), term, definition, translation,
                    translatedDefinition, image));
            return this;
        }

        /** Adds a basket beside the table of contents and glossary: links (name, type, value) under one heading. */
        Book basket(String name, String heading, Object... links) {
            Basket basket = new Basket(id * 1000 + 3 + baskets.size(), name, heading);
            for (int i = 0; i < links.length; i += 3)
                basket.links.add(new Entry((String) links[i], (Integer) links[i + 1], (String) links[i + 2]));
            baskets.add(basket);
            return this;
        }

        /**
         * Adds a downloadable link of the given type to the page of that order: 1 a picture, 3 a glossary
         * term (file: its id), 4 audio in the player, 5 a page (file: its number), 7 a web page, 8 an
         * e-mail address (file), 9 a document, 11 an LTI tool (file: its launch value), 12 audio played
         * without a player, 13 a video, 15 a web page shown in the browser.
         */
        Book link(int order, int linkType, String name, String file) {
            links.add(new Link((int) id * 1000 + links.size() + 1, page(order), linkType, name, file));
            return this;
        }

        /** The page of that order is read aloud: each sentence of its text a spoken flow with its own clip. */
        Book spoken(int order) {
            page(order).spoken = true;
            return this;
        }

        /** The last link added may be used online only: it is not offered for download. */
        Book onlineOnly() {
            links.get(links.size() - 1).downloadable = false;
            return this;
        }

        Page page(int order) {
            return order >= 1 && order <= pages.size() ? pages.get(order - 1) : null;
        }
    }

    static final class Chapter {
        final int id;
        final String name;
        final List<Page> pages = new ArrayList<>();

        Chapter(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Page {
        final int id, order;
        final Chapter chapter;
        final String text;
        boolean spoken;

        Page(int id, int order, Chapter chapter, String text) {
            this.id = id;
            this.order = order;
            this.chapter = chapter;
            this.text = text;
        }

        String number() {
            return Integer.toString(order);
        }
    }

    static final class Term {
        final String id, term, definition, translation, translatedDefinition;
        final boolean image;

        Term(String id, String term, String definition, String translation, String translatedDefinition, boolean image) {
            this.id = id;
            this.term = term;
            this.definition = definition;
            this.translation = translation;
            this.translatedDefinition = translatedDefinition;
            this.image = image;
        }

        /** The term in the language of that index in LANGUAGES. */
        String name(int language) {
            return language == 0 ? term : translation;
        }

        String definition(int language) {
            return language == 0 ? definition : translatedDefinition;
        }
    }

    /** A basket entry's link: type 5 a page (its number), 3 a glossary term (its id), 1 an image (its file). */
    static final class Entry {
        final String name, value;
        final int type;

        Entry(String name, int type, String value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }
    }

    static final class Basket {
        final long id;
        final String name, heading;
        final List<Entry> links = new ArrayList<>();

        Basket(long id, String name, String heading) {
            this.id = id;
            this.name = name;
            this.heading = heading;
        }
    }

    /** The glossary's languages (code, name); the first is the default. */
    static final String[][] LANGUAGES = {{"en", "English"}, {"es", "Español"}};

    /** A link region on a page; file is its name in the book's asset folder for its type. */
    static final class Link {
        final int id, linkType;
        final Page page;
        final String name, file;
        boolean downloadable = true;

        Link(int id, Page page, int linkType, String name, String file) {
            this.id = id;
            this.page = page;
            this.linkType = linkType;
            this.name = name;
            this.file = file;
        }
    }

    /** A user's copy of a book; it expires expiresInDays from today (negative: already expired). */
    static final class UserBook {
        final int id, role;
        int expiresInDays;
        final User user;
        final Book book;
        final boolean trial;

        UserBook(int id, User user, Book book, int role, int expiresInDays, boolean trial) {
            this.id = id;
            this.user = user;
            this.book = book;
            this.role = role;
            this.expiresInDays = expiresInDays;
            this.trial = trial;
        }
    }

    /** A course of a book: its instructor edits it; an LMS course's students are enrolled through the LMS. */
    static final class Course {
        final int id;
        String name, section, password;
        final User instructor;
        final Book book;
        final boolean isPublic;
        boolean available = true, lms;
        final List<User> students = new ArrayList<>();

        Course(int id, String name, String section, User instructor, Book book, boolean isPublic, String password) {
            this.id = id;
            this.name = name;
            this.section = section;
            this.instructor = instructor;
            this.book = book;
            this.isPublic = isPublic;
            this.password = password;
        }
    }

    /** Days before expiry from which a book counts as expiring within the warning period. */
    static final int WARNING_DAYS = 30;
    static final int LOCKED = 6;

    final User student = new User(1001, "student", "reader1", "Sam", "Student", 2, "sam.student@example.com");
    final User instructor = new User(2001, "teacher", "teach2", "Tess", "Teacher", 3, "tess.teacher@example.com");
    final User learner = new User(1002, "learner", "reader2", "Lee", "Learner", 2, "lee.learner@example.com");
    final List<User> users = List.of(student, instructor, learner);

    final Book biology = new Book(101, "BIO101", 1, "Introduction to Biology", "Ada Green", "9780000001019", 0,
            "20240115093000", 46, 139, 87)
            .chapter("Cells",
                    "Every living thing is made of cells. A cell is the smallest unit that can carry out all "
                            + "the processes of life: it takes in food, releases energy and makes copies of itself.",
                    "A cell is wrapped in a thin membrane that controls what enters and leaves. Plant cells "
                            + "also have a stiff wall of cellulose around the membrane.")
            .chapter("The Nucleus",
                    "The nucleus is the control centre of the cell. It holds the genetic material, DNA, which "
                            + "carries the instructions for building proteins.",
                    "Around the nucleus lies the cytoplasm, a jelly in which the ribosomes build proteins "
                            + "and the mitochondria release energy from sugar.")
            .chapter("Genetics",
                    "A gene is a stretch of DNA that codes for one protein. Genes are passed from parents to "
                            + "their offspring, which is why children resemble their parents.",
                    "Different forms of the same gene are called alleles. A dominant allele shows its effect "
                            + "even when only one copy is present.")
            .link(1, 1, "A plant cell", "plantcell.png")
            .link(2, 7, "The cell membrane", "membrane.html")
            .link(1, 8, "Ask your teacher", "tess.teacher@example.com")
            .link(1, 5, "See the nucleus", "3")
            .link(1, 4, "Cells explained", "cells.wav")
            .link(1, 13, "A cell dividing", "division.mp4")
            .link(2, 15, "Membrane quiz", "quiz.html")
            .link(2, 9, "Worksheet", "worksheet.pdf").onlineOnly()
            .link(2, 12, "Membrane sounds", "membrane.wav")
            .link(2, 11, "Cell lab", "celllab")
            .link(3, 3, "nucleus", "BIO101-g2")
            .spoken(1)
            .term("cell", "The smallest unit of life that can carry out all life processes.", "célula",
                    "La unidad más pequeña de la vida que puede realizar todos los procesos vitales.", true)
            .term("nucleus", "The part of a cell that holds its genetic material.", "núcleo",
                    "La parte de una célula que guarda su material genético.", false)
            .term("gene", "A stretch of DNA that codes for one protein.", "gen",
                    "Un tramo de ADN que codifica una proteína.", false)
            .basket("Study guide", "Cells", "The cell membrane", 5, "2", "Nucleus", 3, "BIO101-g2",
                    "Diagram of a cell", 1, "cell-diagram.png");

    final Book history = new Book(102, "HIS102", 1, "World History", "Ben Stone", "9780000001026", 0,
            "20231002120000", 178, 90, 40)
            .chapter("Early Civilisations",
                    "The first cities grew up beside great rivers, where farmers could water their fields "
                            + "and grow more food than they needed.",
                    "Writing was invented to keep records of harvests and trade. The oldest writing was "
                            + "pressed into clay tablets.")
            .chapter("The Classical World",
                    "Greek city states gave the world new ideas about government, philosophy and the theatre.",
                    "Rome grew from a small town into an empire that ruled the whole Mediterranean.");

    final Book chemistry = new Book(103, "CHE103", 2, "Basic Chemistry", "Cara Flint", "9780000001033", 0,
            "20220301080000", 52, 96, 168)
            .chapter("Atoms",
                    "All matter is made of atoms. An atom has a small, heavy nucleus surrounded by electrons.",
                    "The number of protons in the nucleus decides which element an atom belongs to.")
            .chapter("Reactions",
                    "In a chemical reaction atoms are rearranged to form new substances, but no atom is "
                            + "created or destroyed.");

    final Book physics = new Book(104, "PHY104", 1, "Physics Preview", "Dan Volt", "9780000001040", LOCKED,
            "20240601100000", 120, 120, 120)
            .chapter("Motion",
                    "A body keeps moving at the same speed in a straight line unless a force acts on it.");

    final List<Book> books = List.of(biology, history, chemistry, physics);

    /** The student holds one current, one expiring and one expired book; the instructor a current and a locked one. */
    final List<UserBook> userBooks = List.of(
            new UserBook(5001, student, biology, 2, 365, false),
            new UserBook(5002, student, history, 2, 10, true),
            new UserBook(5003, student, chemistry, 2, -30, false),
            new UserBook(6001, instructor, biology, 3, 365, false),
            new UserBook(6002, instructor, physics, 3, 365, false));

    final Course biologyA = new Course(701, "Biology 101", "Section A", instructor, biology, true, "cells");
    final Course biologyB = new Course(702, "Biology 101", "Section B", instructor, biology, false, "genes");
    final Course biologyOnline = new Course(703, "Biology 101 Online", "LMS", instructor, biology, false, "");
    final List<Course> courses = new ArrayList<>(List.of(biologyA, biologyB, biologyOnline));

    SampleData() {
        biologyA.students.add(student);
        biologyA.students.add(learner);
        biologyOnline.lms = true;
        biologyOnline.students.add(student);
    }
}

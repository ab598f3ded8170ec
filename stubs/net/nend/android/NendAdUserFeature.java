// Stand-in for the nend SDK: what an app tells of its user.
package net.nend.android;

/**
 * Builder fills one instance, and each build() returns that same object, which later setters still
 * change.
 */
public class NendAdUserFeature {
    public enum Gender {
        MALE,
        FEMALE
    }

    private int age;
    private Gender gender;
    private int[] birthday;

    public static class Builder {
        private final NendAdUserFeature feature = new NendAdUserFeature();

        public Builder setAge(int age) {
            feature.age = age;
            return this;
        }

        public Builder setGender(Gender gender) {
            feature.gender = gender;
            return this;
        }

        public Builder setBirthday(int year, int month, int day) {
            feature.birthday = new int[] {year, month, day};
            return this;
        }

        public NendAdUserFeature build() {
            return feature;
        }
    }
}
